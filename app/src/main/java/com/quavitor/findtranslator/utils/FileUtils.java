/*
 * File-system helpers: instance methods create, test and delete files and directories whose paths
 * are SDPATH with the given name appended directly. The constructor sets SDPATH to an empty
 * string, so the names resolve as given. write2SDFromInput creates the directory, then the file,
 * then copies the stream into it. The static reader loads a whole file into memory.
 */
package com.quavitor.findtranslator.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Prefix concatenated with no separator, so a non-empty value would need its own trailing
     * separator.
     */
    private String SDPATH;
    public FileUtils() {
        SDPATH = "";
    }

    public String getSDPATH(){
        return SDPATH;
    }
    /**
     * 在SD卡上创建文件
     *
     * @throws IOException
     */
    public File createSDFile(String fileName) throws IOException {
        File file = new File(SDPATH+fileName);
        // The boolean result is ignored, so an existing file is returned as-is instead of being
        // treated as an error.
        file.createNewFile();
        return file;
    }

    /**
     * 在SD卡上创建目录
     *
     * @param dirName
     */
    public File createSDDir(String dirName) {
        File dir = new File(SDPATH+dirName);
        //mkdirs()创建多层文件夹
        dir.mkdirs();
        return dir;
    }

    /**
     * 判断SD卡上的文件是否存在
     */
    public boolean isFileExist(String fileName){
        File file = new File(SDPATH+fileName);
        return  file.exists();
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(String fileName) {
        File file = new File(SDPATH + fileName);
        return file.delete();
    }

    /**
     * 读取文件到byte数组
     * @param file 欲读取的文件
     * @return 读取的数据数组
     */
    public static byte[] readFileToByteArray(File file) {
        byte[] buffer = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            // The buffer is sized from file.length() cast to int, so it is sized for files below 2
            // GB.
            buffer = new byte[(int)file.length()];
            bis.read(buffer);
        } catch (FileNotFoundException e) {
            // A missing file throws before the buffer is allocated, so null is returned in this
            // case too.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        } finally {
            try {
                if (null != bis) {
                    // Closing the buffered stream also closes the underlying FileInputStream.
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * 将一个InputStream里面的数据写入到SD卡中
     */
    public File write2SDFromInput(String path,String fileName,InputStream input){
        File file = null;
        OutputStream output = null;
        try{
            createSDDir(path);
            // The directory must exist before the file can be created inside it, hence createSDDir
            // first.
            file = createSDFile(path + File.separator + fileName);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024];
            int count;
            // Copies in 4 KB chunks until read returns -1 at end of stream; the input stream is
            // left open for the caller to close.
            while((count = input.read(buffer)) != -1){
                output.write(buffer,0,count);
            }
            output.flush();
        }
        catch(IOException e){
            e.printStackTrace();
            // Any I/O failure makes the method return null, even if the file was already created.
            file = null;
        }
        finally{
            try{
                if (output != null) {
                    output.close();
                }
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
        return file;
    }


}
