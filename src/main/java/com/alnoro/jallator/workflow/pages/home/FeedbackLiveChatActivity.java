/*
 * Opens an embedded LiveChat window for the signed-in user and relays the window's events.
 * onCreate builds a visitor name, email and a map of account, device and cart details into a chat
 * configuration, then hands it to the chat window and shows it. The activity is the window's
 * listener: it closes when the window is hidden, starts file pickers for it and passes their
 * results back. It keeps the window's inner web view so that handleUri can load links there and
 * onDestroy can destroy it. finish stores a closing timestamp and plays a slide-down exit
 * animation.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.livechatinc.inappchat.ChatWindowConfiguration;
import com.livechatinc.inappchat.ChatWindowView;
import com.livechatinc.inappchat.models.NewMessageModel;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.fptiles.ww.R;

import java.util.HashMap;

public class FeedbackLiveChatActivity extends FBYActivity
  implements ChatWindowView.ChatWindowEventsListener
{
  private ChatWindowConfiguration chatConfig;
  private CustomLiveChatWindow chatWindow;
  private WebView webView;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    StringBuilder visitorName = new StringBuilder();
    if (!TextUtils.isEmpty(Account.getAccountFirstName()))
      visitorName.append(Account.getAccountFirstName());
    if (!TextUtils.isEmpty(Account.getAccountLastName()))
    {
      visitorName.append(" ");
      visitorName.append(Account.getAccountLastName());
    }
    // Each key is a readable label and each value is read from account, device or cart state; the
    // map goes into the chat configuration.
    HashMap customVariables = new HashMap();
    customVariables.put("Client Version", ServerUrls.getClientID());
    customVariables.put("OS Version", StatusBarUtils.getReadableOsInfo());
    customVariables.put("Device Type", Build.MANUFACTURER + " " + Build.MODEL);
    customVariables.put("Last Order ID", Account.getLastOrderNo());
    customVariables.put("Device ID", ServerUrls.getInstallID());
    customVariables.put("Cart ID", Cart.getInstance().getCartId());
    // An empty visitor name or email is passed as null rather than as an empty string.
    this.chatConfig = new ChatWindowConfiguration("YOUR_LIVECHAT_LICENCE_NUMBER", DeveloperPreferences.getPTLiveChatId(), TextUtils.isEmpty(visitorName.toString()) ? null : visitorName.toString(), TextUtils.isEmpty(Account.getEmail()) ? null : Account.getEmail(), customVariables);
    setContentView(R.layout.activity_livechat);
    setupActionBar(R.drawable.ic_action_arrow_left);
    setTitle(R.string.TXT_LIVE_CHAT);
    this.chatWindow = ((CustomLiveChatWindow)findViewById(R.id.embedded_chat_window));
    // The configuration and this listener are handed over before initialize and showChatWindow are
    // called.
    this.chatWindow.setUpWindow(this.chatConfig);
    this.chatWindow.setUpListener(this);
    this.chatWindow.initialize();
    this.chatWindow.showChatWindow();
    try
    {
      // If this lookup fails, the error is only logged and webView stays null, so handleUri
      // returns false and onDestroy skips cleanup.
      this.webView = ((WebView)this.chatWindow.findViewById(R.id.chat_window_web_view));
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Hiding the chat window closes the activity through the normal back handling.
   */
  public void onChatWindowVisibilityChanged(boolean visible)
  {
    if (!visible)
      onBackPressed();
  }

  public void onNewMessage(NewMessageModel message, boolean windowVisible)
  {
    ScreenLog.debug("", "onNewMessage: ");
  }

  public void onStartFilePickerActivity(Intent intent, int requestCode)
  {
    // The result comes back through onActivityResult, which forwards it to the chat window.
    startActivityForResult(intent, requestCode);
  }

  // LiveChat's own static resources are left to the chat window; other links open in the web view.
  public boolean handleUri(Uri uri)
  {
    // Returns true only when the link was loaded here; a LiveChat static URL, a null web view or
    // any exception returns false.
    try
    {
      if (!uri.toString().contains("static.livechatinc.com"))
      {
        if (this.webView != null)
        {
          this.webView.loadUrl(uri.toString());
          return true;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The chat window receives the result first, so it can finish a file pick it started.
    if (this.chatWindow != null)
      this.chatWindow.onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  protected void onDestroy()
  {
    super.onDestroy();
    if (this.webView != null)
    {
      try
      {
        // Child views are removed before destroy; any exception is logged, not rethrown.
        this.webView.removeAllViews();
        this.webView.destroy();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public void finish()
  {
    super.finish();
    // The flag defaults to true, so the time in milliseconds is stored unless something has stored
    // false under that key.
    if (AppPreferences.instance().getBoolean("livechat_last_finish_time_canset", true))
      AppPreferences.instance().putLong("livechat_last_finish_time", System.currentTimeMillis());
    // The exit animation is set right after super.finish().
    overridePendingTransition(R.anim.no_animation, R.anim.slid_out_down);
  }
}
