/*
 * HTTP helpers built on HttpURLConnection. download reads a URL's whole body as text. downFile
 * removes an existing file, opens the URL stream through getInputSteamFromUrl, and passes it to
 * FileUtils.write2SDFromInput to be saved. It closes the stream itself after the write.
 */
package com.quavitor.findtranslator.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {

    private HttpDownloader() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static String download(String urlStr) {
        BufferedReader buffer = null;
        // Lines are appended without their line breaks, and reading uses the platform default
        // charset.
        StringBuffer sb = new StringBuffer();
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String readLine = null;
            while((readLine = buffer.readLine()) != null) {
                sb.append(readLine);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On any exception the text read so far is returned, which is an empty string if nothing
        // was read.
        return sb.toString();
    }

    public static boolean downFile(String urlStr, String path, String fileName) throws MalformedURLException, IOException {
        FileUtils fileUtils = new FileUtils();
        //如果文件在SD卡上已经存在，则删除掉
        if (fileUtils.isFileExist(path+fileName)) {
            fileUtils.deleteFile(path + fileName);
        }
        //获取输入流
        InputStream inputStream = getInputSteamFromUrl(urlStr);
        File resultFile = fileUtils.write2SDFromInput(path,fileName,inputStream);
        if (resultFile == null) {
            // write2SDFromInput does not close the input, so the stream is closed here on both the
            // failure and the success path.
            inputStream.close();
            return false;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    private static InputStream getInputSteamFromUrl(String urlStr) throws MalformedURLException, IOException {
        URL url = new URL(urlStr);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        return urlConn.getInputStream();
    }
}
