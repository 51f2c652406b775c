/*
 * Shows the customer's personal page: an avatar and nickname from the logged-in user, a five-entry
 * menu list, an auto-login checkbox, and buttons to apply as translator or to exit. onCreateView
 * runs a fixed sequence: it caches the host activity, builds the menu items and loads the user,
 * looks up the views, attaches this fragment as the single listener for the list, checkbox and
 * buttons, then fills the views. Menu positions map to activities in onItemClick, the checkbox
 * state lives in the "application-configs" preferences, and exiting is handed to an
 * OnExitAppListener set by the host.
 */
package com.quavitor.findtranslator.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.AboutActivity;
import com.quavitor.findtranslator.activity.ApplyForTranslatorActivity;
import com.quavitor.findtranslator.activity.BalanceMenuActivity;
import com.quavitor.findtranslator.activity.BlacklistActivity;
import com.quavitor.findtranslator.activity.CustomerDataActivity;
import com.quavitor.findtranslator.activity.PasswordActivity;
import com.quavitor.findtranslator.activity.ProblemReportActivity;
import com.quavitor.findtranslator.adapter.ImageItemAdapter;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentCustPersonal extends Fragment
    implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener,
    View.OnClickListener {

  /**
   * Captured in onCreateView and used for every intent and preference lookup, so the handlers rely
   * on the view having been created.
   */
  private Activity activity;

  private RelativeLayout rlAvatar;
  private ImageButton ibAvatar;
  private TextView tvNickname;
  private ListView lvPersonalList;
  private CheckBox cbAutoLogin;
  private Button btnExit;
  private Button btnSwitchTranslator;

  private ImageItemAdapter itemAdapter;
  private List<ListItem> itemList;
  private UserLogin userLogin;
  /**
   * Optional; while it is unset the exit button does nothing.
   */
  private OnExitAppListener onExitAppListener;

  public void setOnExitAppListener(OnExitAppListener onExitAppListener) {
    this.onExitAppListener = onExitAppListener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_cust_personal, container, false);
    activity = getActivity();

    initVariable();
    initView(view);
    setListeners();
    // Listeners are attached before bindData, so setting the stored checkbox value there can fire
    // onCheckedChanged and write the same value back.
    bindData();

    return view;
  }

  @Override
  public void onStart() {
    // Loads the avatar again on each start, on top of the first load in bindData; a null user or
    // an empty avatar URL leaves the button's current image.
    if (null != userLogin && !TextUtils.isEmpty(userLogin.getAvatar())) {
      ImageLoaderUtils.getInstance().displayImage(userLogin.getAvatar(), ibAvatar);
    }

    super.onStart();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent intent = new Intent();
    // Positions follow the order in which initItem adds items: balance, blacklist, password,
    // problem report, about; reordering one list means reordering the other.
    switch (position) {
      case 0:
        intent.setClass(activity, BalanceMenuActivity.class);
        break;
      case 1:
        intent.setClass(activity, BlacklistActivity.class);
        break;
      case 2:
        intent.setClass(activity, PasswordActivity.class);
        break;
      case 3:
        intent.setClass(activity, ProblemReportActivity.class);
        break;
      case 4:
        intent.setClass(activity, AboutActivity.class);
        break;
    }
    activity.startActivity(intent);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (buttonView.getId()) {
      case R.id.cb_cswitch_auto_login:
        SharedPreferences settings =
            activity.getSharedPreferences("application-configs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Same file and key that bindData reads; commit writes synchronously and returns only
        // after the value is stored.
        editor.putBoolean("AUTO_LOGIN", isChecked);
        editor.commit();
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_switch_to_translator:
        Intent applyIntent = new Intent(activity, ApplyForTranslatorActivity.class);
        activity.startActivity(applyIntent);
        break;
      case R.id.btn_cpersonal_exit:
        if (null != onExitAppListener) {
          onExitAppListener.onExit();
        }
        break;
      case R.id.ib_layout_avatar:
        Intent dataIntent = new Intent(activity, CustomerDataActivity.class);
        activity.startActivity(dataIntent);
        break;
    }
  }

  private void initVariable() {
    itemList = new ArrayList<>();
    // initItem fills itemList in place and returns it, so the adapter and the field hold the same
    // list.
    itemAdapter = new ImageItemAdapter(activity, initItem(itemList));
    // May be null; bindData and onStart check for that before using it.
    userLogin = App.getInstance().getUserLogin(activity);
  }

  private void initView(View view) {
    rlAvatar = (RelativeLayout) view.findViewById(R.id.id_avatar);
    // The avatar button and nickname are looked up inside the included avatar layout, not in the
    // whole fragment view.
    ibAvatar = (ImageButton) rlAvatar.findViewById(R.id.ib_layout_avatar);
    tvNickname = (TextView) rlAvatar.findViewById(R.id.tv_nickname);
    lvPersonalList = (ListView) view.findViewById(R.id.lv_cpersonal_list);
    cbAutoLogin = (CheckBox) view.findViewById(R.id.cb_cswitch_auto_login);
    btnExit = (Button) view.findViewById(R.id.btn_cpersonal_exit);
    btnSwitchTranslator = (Button) view.findViewById(R.id.btn_switch_to_translator);
  }

  private void setListeners() {
    lvPersonalList.setOnItemClickListener(this);
    cbAutoLogin.setOnCheckedChangeListener(this);
    btnSwitchTranslator.setOnClickListener(this);
    btnExit.setOnClickListener(this);
    ibAvatar.setOnClickListener(this);
  }

  private void bindData() {
    lvPersonalList.setAdapter(itemAdapter);

    SharedPreferences settings =
        activity.getSharedPreferences("application-configs", Context.MODE_PRIVATE);
    // Defaults to false when the key has never been written.
    boolean autoLogin = settings.getBoolean("AUTO_LOGIN", false);
    cbAutoLogin.setChecked(autoLogin);

    if (null != userLogin) {
      tvNickname.setText(userLogin.getNickname());
      if (!TextUtils.isEmpty(userLogin.getAvatar())) {
        ImageLoaderUtils.getInstance().displayImage(userLogin.getAvatar(), ibAvatar);
      }
    }
  }

  /**
   * Each item's id holds a drawable resource ID and its label a localised string; getString needs
   * the fragment to be attached, which is the case during onCreateView.
   */
  private List<ListItem> initItem(List<ListItem> itemList) {
    ListItem balanceItem = new ListItem();
    balanceItem.setId(R.drawable.ic_balance);
    balanceItem.setLabel(getString(R.string.account_balance));
    itemList.add(balanceItem);

    ListItem blacklistItem = new ListItem();
    blacklistItem.setId(R.drawable.ic_blacklist);
    blacklistItem.setLabel(getString(R.string.common_blacklist));
    itemList.add(blacklistItem);

    ListItem passwordItem = new ListItem();
    passwordItem.setId(R.drawable.ic_password);
    passwordItem.setLabel(getString(R.string.change_password));
    itemList.add(passwordItem);

    ListItem problemReportItem = new ListItem();
    problemReportItem.setId(R.drawable.ic_feedback);
    problemReportItem.setLabel(getString(R.string.problem_report));
    itemList.add(problemReportItem);

    ListItem aboutItem = new ListItem();
    aboutItem.setId(R.drawable.ic_about);
    aboutItem.setLabel(getString(R.string.common_about));
    itemList.add(aboutItem);

    return itemList;
  }

  /**
   * Implemented by the host to handle leaving the app when the exit button is pressed.
   */
  public interface OnExitAppListener {
    void onExit();
  }

}
