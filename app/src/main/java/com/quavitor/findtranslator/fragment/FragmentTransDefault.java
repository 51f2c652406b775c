/*
 * Shows a grid of default translators loaded from the server, topped by an auto-scrolling ad
 * banner with a row of dot indicators. onCreateView creates the lists and adapters, finds the
 * views, attaches the listeners, and then starts the first translator load by calling the refresh
 * listener directly; onViewCreated starts the ad fetch. Each AsyncTask checks connectivity and
 * then calls GsoapUtils.call with the login token. It reads the JSON "result" code (0 success, 104
 * token error) and reports back in onPostExecute, where the shared lists and adapters are updated.
 * A long press on a grid item offers dial, chat, add-to-my-translators and detail actions, each
 * found by its position in transList.
 */
package com.quavitor.findtranslator.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.DialActivity;
import com.quavitor.findtranslator.activity.TransDetailActivity;
import com.quavitor.findtranslator.adapter.GridTransAdapter;
import com.quavitor.findtranslator.adapter.ImagePagerAdapter;
import com.quavitor.findtranslator.model.AdLink;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTransDefault extends Fragment {
   
   private final String TAG = "FragmentTransDefault";
   
   /**
    * Number of indicator dots drawn before any ads arrive; a successful AdListTask redraws the
    * dots to match the real ad count.
    */
   private final int DEFAULT_PAGER_NUMBER = 5;
   
   private Activity activity;
   /**
    * Read once in initVariable; its token is the first argument of every remote call these tasks
    * make.
    */
   private UserLogin userLogin;
   /**
    * Backing list for the grid, indexed by adapter position in the click and context-menu
    * handlers. TransListTask replaces the object on success and hands the new one to the adapter,
    * so both keep pointing at the same data.
    */
   private List<User> transList;
   private List<AdLink> adLinkList;
   private GridTransAdapter transAdapter;
   private ImagePagerAdapter pagerAdapter;
   /**
    * One dot per ad page, kept in the same order as the children of linIndicator; its size is the
    * modulus used in GuidOnPageChangeListener.
    */
   private List<ImageView> imageViews;
   private GridView gvTranslator;
   private SwipeRefreshLayout swipeLayout;
   private AutoScrollViewPager vpAdLink;
   private LinearLayout linIndicator;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_trans_gridview, container, false);
      activity = getActivity();
      
      // Order matters: adapters and lists must exist before bindData attaches them, and views must
      // be found before listeners are set on them.
      initVariable();
      initView(view);
      setListeners();
      bindData();
      // Without this registration a long press on the grid would not reach onCreateContextMenu.
      registerForContextMenu(gvTranslator);
      return view;
   }
   
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      //从服务器获取广告栏信息
      new AdListTask().execute();
      
      super.onViewCreated(view, savedInstanceState);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Stops the banner timer while the fragment is not in the foreground; onResume restarts it.
      vpAdLink.stopAutoScroll();
   }

   @Override
   public void onResume() {
      super.onResume();
      vpAdLink.startAutoScroll();
   }
   
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
      if(v.getId() == R.id.gv_trans_grid) {
         activity.getMenuInflater().inflate(R.menu.menu_translator, menu);
         // Items in group_delete_translator are hidden in this menu, so onContextItemSelected
         // handles only the remaining items.
         menu.setGroupVisible(R.id.group_delete_translator, false);
         if(menuInfo instanceof AdapterContextMenuInfo) {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            // The header shows the name of the translator at the long-pressed position, e.g.
            // position 3 reads transList.get(3).
            menu.setHeaderTitle(transList.get(info.position).getName());
         } else {
            menu.setHeaderTitle(R.string.menu_title);
         }
      }
      super.onCreateContextMenu(menu, v, menuInfo);
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean returnValue = true;
      // Context-menu selections are offered to every fragment in turn, including the sibling pages
      // of the ViewPager. Only the visible page acts on them, and the others return false so the
      // event keeps moving.
      if(getUserVisibleHint()) {
         if (item.getMenuInfo() instanceof AdapterContextMenuInfo) {
            AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
            case R.id.menu_dial:
               Intent dialIntent = new Intent(activity, DialActivity.class);
               dialIntent.putExtra("user", transList.get(menuInfo.position));
               startActivity(dialIntent);
               break;
            case R.id.menu_send_message:
               // RongIM.getInstance() can return null; in that case the chat item does nothing.
               if(RongIM.getInstance() != null) {
                  RongIM.getInstance()
                     .startPrivateChat(activity, String.valueOf(transList.get(menuInfo.position).getUserid()), transList.get(menuInfo.position).getNickname());
               }
               break;
            case R.id.menu_add_translator:
               //添加到我的译员中
               new AddTranslatorTask().execute(transList.get(menuInfo.position).getTranslatorid());
               break;
            case R.id.menu_detail:
               Intent detailIntent = new Intent(activity, TransDetailActivity.class);
               detailIntent.putExtra("userid", String.valueOf(transList.get(menuInfo.position).getUserid()));
               startActivity(detailIntent);
            default:
               break;
            }
         }
         returnValue = super.onContextItemSelected(item);
      } else {
         returnValue = false;        
      }
      return returnValue;
   }

   /**
    * The adapters are built around the very list objects held in the fields, so later in-place
    * changes to those lists show up after notifyDataSetChanged.
    */
   private void initVariable() {
      transList = new ArrayList<User>();
      transAdapter = new GridTransAdapter(activity, transList);
      adLinkList = new ArrayList<AdLink>();
      pagerAdapter = new ImagePagerAdapter(activity, adLinkList);
      imageViews = new ArrayList<ImageView>();
      
      userLogin = App.getInstance().getUserLogin(activity);
   }

   private void initView(View view) {
      swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout_default_trans);
      vpAdLink = (AutoScrollViewPager) view.findViewById(R.id.vp_trans_header);
      linIndicator = (LinearLayout) view.findViewById(R.id.lin_viewpage_indicator);
      gvTranslator = (GridView) view.findViewById(R.id.gv_trans_grid);
   }
   
   private void setListeners() {
      gvTranslator.setOnItemClickListener(itemClickListener);
      swipeLayout.setOnRefreshListener(onRefreshListener);
   }
   
   private void bindData() {
      setPagerIndicator(DEFAULT_PAGER_NUMBER);
      // setInfiniteLoop returns the adapter itself, which allows chaining. With infinite looping,
      // page positions grow past the ad count, which is why onPageSelected takes them modulo the
      // dot count.
      vpAdLink.setAdapter(pagerAdapter.setInfiniteLoop(true));
      vpAdLink.addOnPageChangeListener(new GuidOnPageChangeListener());
      
      // Interval is in milliseconds: 5 * 1000 gives one page change every 5 seconds.
      vpAdLink.setInterval(5 * 1000);
      vpAdLink.startAutoScroll();
      
      swipeLayout.setColorSchemeResources(R.color.holo_blue_light,
            R.color.holo_red_light, R.color.holo_orange_light,
            R.color.holo_green_light);
      gvTranslator.setAdapter(transAdapter);
      
      // Shows the refresh spinner and runs the refresh handler by hand, so the first load looks
      // like a pull-to-refresh. TransListTask.onPostExecute hides the spinner again.
      swipeLayout.setRefreshing(true);
      onRefreshListener.onRefresh();
   }
   
   /**
    * Rebuilds the dots from scratch, with the first one marked focused. Clearing both imageViews
    * and linIndicator keeps list index i matched to child i. A number of 0 leaves no dots, and
    * onPageSelected then never reaches its modulus.
    */
   private void setPagerIndicator(int number) {
      imageViews.clear();
      linIndicator.removeAllViews();      
      for(int i = 0; i < number; i++) {
         ImageView imageView = new ImageView(activity);
         imageViews.add(imageView);
         if(i == 0) {
            imageView.setBackgroundResource(R.drawable.page_indicator_focused);
         } else {
            imageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
         }
         // Sizes are raw pixels: each dot is 12x12 with 5 px on each side, so each one takes 22 px
         // of width.
         LayoutParams params = new LayoutParams(new ViewGroup.LayoutParams(12, 12));
         params.leftMargin = 5;
         params.rightMargin = 5;
         linIndicator.addView(imageView, params);
      }
   }
   
   /**
    * Shared by the swipe gesture and bindData; each call starts a new TransListTask.
    */
   private OnRefreshListener onRefreshListener = new OnRefreshListener() {
      @Override
      public void onRefresh() {
         new TransListTask().execute();
      }
   };
   
   /**
    * 从网络获取广告栏URL任务类
    *
    */
   private class AdListTask extends AsyncTask<String, Integer, Integer> {
      /**
       * Status codes are local to this task and only pass from doInBackground to onPostExecute.
       */
      private final int SUCCESS = 0;
      private final int FAILUER = 1;
      private final int TOKEN_ERROR = 2;
      private final int NO_NETWORKS_FOUND = 3;
      
      @Override
      protected Integer doInBackground(String... params) {
         NetUtils netUtils = new NetUtils(activity);
         // Checked before any remote call, so with no network nothing is sent and nothing is
         // parsed.
         if(!netUtils.isConnectingToInternet()) {
            return NO_NETWORKS_FOUND;
         }
         
         ArrayList<Object> objects = new ArrayList<Object>();
         String methodName = "getAdLinks";
         // The token is the only argument, sent under the key "token".
         objects.add(userLogin.getToken());
         String result = GsoapUtils.call(activity, methodName, new String[] {"token"}, objects);
         if(TextUtils.isEmpty(result)) {
            L.d(TAG, methodName + " failed.");
            return FAILUER;
         } else {
            L.i(TAG, methodName + " " + result);
            try {
               JSONObject object = new JSONObject(result);
               int resultCode = object.optInt("result");
               // The ad list is filled in place, so pagerAdapter, which holds the same list, sees
               // the new entries.
               if(resultCode == 0) {
                  adLinkList.clear();
                  JSONArray array = object.optJSONArray("list");
                  for(int i = 0; i < array.length(); i++) {
                     AdLink link = new AdLink();
                     JSONObject json = array.optJSONObject(i);
                     link.setId(json.optInt("id"));
                     link.setDescription(json.optString("description"));
                     link.setImagePath(json.optString("imagepath"));
                     link.setUrl(json.optString("url"));
                     adLinkList.add(link);
                  }
               } else if(resultCode == 104) {
                  return TOKEN_ERROR;
               } else if(resultCode == 100) {
                  return FAILUER;
               }
            } catch (JSONException e) {
               L.e(TAG, "Json parse failed.");
               e.printStackTrace();
               return FAILUER;
            }
         }
         return SUCCESS;
      }

      @Override
      protected void onPostExecute(Integer result) {
         if(result == SUCCESS) {
            // The dots are redrawn to the real ad count before the adapter is refreshed. For
            // example, 3 ads gives 3 dots, replacing the default 5.
            setPagerIndicator(adLinkList.size());
            pagerAdapter.setData(adLinkList);
            pagerAdapter.notifyDataSetChanged();
         } else if(result == FAILUER) {
            // Ad failures are only logged, so the banner keeps whatever it showed before.
            L.d(TAG, "AdListTask FAILUER");
         } else if(result == TOKEN_ERROR) {
            L.d(TAG, "AdListTask TOKEN_ERROR");
         } else if(result == NO_NETWORKS_FOUND) {
            L.d(TAG, "AdListTask NO_NETWORKS_FOUND");
         }
      }
   }
   
   /**
    * 获取默认译员的List类
    *
    */
   private class TransListTask extends AsyncTask<String, Integer, Integer> {
      private final int SUCCESS = 0;
      private final int FAILUER = 1;
      private final int TOKEN_ERROR = 2;
      private final int NO_NETWORKS_FOUND = 3;
      
      /**
       * Built on the background thread and handed to transList on the UI thread only when the
       * result is SUCCESS.
       */
      private List<User> userList;

      @Override
      protected Integer doInBackground(String... params) {
         NetUtils netUtils = new NetUtils(activity);
         if(!netUtils.isConnectingToInternet()) {
            return NO_NETWORKS_FOUND;
         }
         
         ArrayList<Object> objects = new ArrayList<Object>();
         String methodName = "getDefaultTranslator";
         objects.add(userLogin.getToken());
         // Arguments are page index 1 and page size 30, so at most the first 30 translators are
         // requested; no later page is ever fetched.
         objects.add(1);
         objects.add(30);
         String result = GsoapUtils.call(activity, methodName, new String[] {"token", "pageindex", "pagesize"}, objects);
         if(TextUtils.isEmpty(result)) {
            L.d(TAG, methodName + " failed.");
            return FAILUER;
         } else {
            L.i(TAG, methodName + " " + result);
            try {
               JSONObject object = new JSONObject(result);
               int resultCode = object.optInt("result");
               if(resultCode == 0) {
                  userList = new ArrayList<User>();
                  JSONArray array = object.optJSONArray("list");
                  for(int i = 0; i < array.length(); i++) {
                     User user = new User();
                     JSONObject json = array.optJSONObject(i);
                     user.setUserid(json.optInt("userid"));
                     user.setTranslatorid(json.optString("translatorid"));
                     user.setAvatar(json.optString("avatar"));
                     user.setNickname(json.optString("nickname"));
                     user.setState(json.optString("state"));
                     user.setCellphone(json.optString("cellphone"));
                     user.setName(json.optString("name"));
                     user.setLanguage(json.optString("language"));
                     user.setTranslatorLevel(json.optInt("translatorlevel"));
                     user.setProvince(json.optInt("province"));
                     user.setCity(json.optInt("city"));
                     userList.add(user);
                  }
               } else if(resultCode == 104) {
                  return TOKEN_ERROR;
               } else {
                  return FAILUER;
               }
            } catch (JSONException e) {
               L.e(TAG, "Json parse failed.");
               e.printStackTrace();
               return FAILUER;
            }
         }
         return SUCCESS;
      }

      @Override
      protected void onPostExecute(Integer result) {
         // The spinner is cleared for every outcome, including failures.
         swipeLayout.setRefreshing(false);
         if (result == SUCCESS) {
            // Clears the old list, then points transList and the adapter at the new one, so the
            // positions used by the click handlers match what the grid shows.
            transList.clear();
            transList = userList;
            transAdapter.setData(transList);
            transAdapter.notifyDataSetChanged();
         } else if(result == FAILUER) {
            // Failures leave the previous grid contents in place and only show a short message.
            T.showShort(activity, R.string.load_data_failed);
         } else if(result == TOKEN_ERROR) {
            T.showShort(activity, R.string.token_error);
         } else if(result == NO_NETWORKS_FOUND) {
            T.showShort(activity, R.string.no_network);
         }
      }
      
   }
   
   /**
    * 添加译员到我的译员的任务类
    *
    */
   private class AddTranslatorTask extends AsyncTask<String, Integer, Integer> {
      private final int SUCCESS = 0;
      private final int FAILUER = 1;
      private final int TOKEN_ERROR = 2;
      private final int NO_NETWORKS_FOUND = 3;
      private final int ERROR_PARAM = 4;

      @Override
      protected Integer doInBackground(String... params) {
         NetUtils netUtils = new NetUtils(activity);
         if(!netUtils.isConnectingToInternet()) {
            return NO_NETWORKS_FOUND;
         }
         
         // Runs after the network check. It guards a call without a translator id, which maps to
         // the unknown_error message.
         if(params.length < 1) {
            L.w(TAG, "Parameter error! Need more parameter.");
            return ERROR_PARAM;
         }
         
         ArrayList<Object> objects = new ArrayList<Object>();
         String methodName = "addMyTranslator";
         objects.add(userLogin.getToken());
         // The translator id from the context menu is sent as "translatorid" next to the token.
         objects.add(params[0]);
         String result = GsoapUtils.call(activity, methodName, new String[] {"token", "translatorid"}, objects);
         if(TextUtils.isEmpty(result)) {
            L.d(TAG, methodName + " failed.");
            return FAILUER;
         } else {
            L.i(TAG, methodName + " " + result);
            try {
               JSONObject object = new JSONObject(result);
               int resultCode = object.optInt("result");
               // Only codes 104 and 100 are treated as errors; any other code, 0 included, ends as
               // SUCCESS. No response body beyond "result" is read.
               if(resultCode == 104) {
                  return TOKEN_ERROR;
               } else if(resultCode == 100) {
                  return FAILUER;
               }
            } catch (JSONException e) {
               L.e(TAG, "Json parse failed.");
               e.printStackTrace();
               return FAILUER;
            }
         }
         return SUCCESS;
      }

      @Override
      protected void onPostExecute(Integer result) {
         if(result == SUCCESS) {
            T.showShort(activity, R.string.add_success);
         } else if(result == FAILUER) {
            T.showShort(activity, R.string.add_failed);
         } else if(result == TOKEN_ERROR) {
            T.showShort(activity, R.string.token_error);
         } else if(result == NO_NETWORKS_FOUND) {
            T.showShort(activity, R.string.no_network);
         } else if(result == ERROR_PARAM) {
            T.showShort(activity, R.string.unknown_error);
         }
      }
   }
   
   public class GuidOnPageChangeListener implements OnPageChangeListener {
      @Override
      public void onPageSelected(int position) {
         for (int i = 0; i < imageViews.size(); i++) {
            // Maps the infinite pager position onto a dot. For example, with 5 dots, position 12
            // gives 12 % 5 = 2, so the third dot is focused and the rest are unfocused.
            if(i == (position % imageViews.size())) {
               imageViews.get(i).setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
               imageViews.get(i).setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
         }
      }
      @Override
      public void onPageScrollStateChanged(int position) {
      }
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
   }

   /**
    * 译员列表点击事件，进入译员详情界面
    */
   private OnItemClickListener itemClickListener = new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
         // Opens the detail screen in the same way as the menu_detail item, passing the user id as
         // a String extra named "userid".
         Intent detailIntent = new Intent(activity, TransDetailActivity.class);
         detailIntent.putExtra("userid", String.valueOf(transList.get(position).getUserid()));
         startActivity(detailIntent);
      }
   };
}
