/*
 * Static helpers that open the web view, policy terms and sign-in screens, build the single
 * options-menu item and dispatch options-menu selections. CommangMenuOperation maps a selected
 * item's id to onBackPressed, CreateAccount or SignWithEmail, and reports whether it handled the
 * selection. Every launcher uses the same slide_in_right / no_animation transition. Failures while
 * building the menu item or launching sign-in go to AppLogger.sendExceptionToGA instead of
 * propagating.
 */
package com.alnoro.jallator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.PrivacyTermsActivity;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.zalrolix.fptiles.ww.R;

public class ActivityNavigator {
   /**
    * Returns whatever PurpleRainApp.getLastInstance() holds, the same object
    * RegionHelper.getString reads resources from.
    */
   public static Context getCurrentContext() {
        return PurpleRainApp.getLastInstance();
    }

    public static void StartCommonWebViewActivity(Activity fromActivity, String Url, String Title) {
        Intent i = new Intent(fromActivity, WebViewActivity.class);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle bundle = new Bundle();
        // The URL and title travel as extras under the keys WebData and Title, with DoneActionBar
        // fixed to false, so renaming a key here changes what the started activity receives.
        bundle.putString("WebData", Url);
        bundle.putString("Title", Title);
        bundle.putBoolean("DoneActionBar", false);
        i.putExtras(bundle);
        fromActivity.startActivity(i);
        // overridePendingTransition affects only the transition just requested, so it must come
        // directly after startActivity.
        fromActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    public static void StartPolicyTermsActivity(Context fromContext, Activity fromActivity, int requestCode) {
        Intent i = new Intent(fromContext, PrivacyTermsActivity.class);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Started for a result, so the outcome returns to fromActivity's onActivityResult tagged
        // with requestCode; fromContext is only used to build the intent.
        fromActivity.startActivityForResult(i, requestCode);
        fromActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }


    public static void CommonSetActionbarIcon(AppCompatActivity activity) {
    }

    /**
     * true gives an item titled with the navigate_next string and false gives an untitled one;
     * both pass -1, so no icon is set.
     */
    public static MenuItem CommonMenuCreation(Menu menu, boolean isDone) {
        if (isDone) {
            return CommonMenuCreation(menu, R.string.navigate_next, -1);
        } else {
            return CommonMenuCreation(menu, -1, -1);
        }
    }

    public static MenuItem CommonMenuCreation(Menu menu, int strResouceID, int iconId) {
        return CommonMenuCreation(menu, strResouceID, iconId, 1);
    }

    public static MenuItem CommonMenuCreation(Menu menu, int strResouceID, int iconId, int as) {
        MenuItem rslt = null;
        try {
            // Only a positive resource id gets a title; 0 or -1 takes the empty-title branch. Both
            // branches add under R.id.navigate_next, so calling this twice adds two items with
            // that id.
            if (strResouceID > 0) {
                rslt = menu.add(0, R.id.navigate_next, 0, RegionHelper.getString(strResouceID));
                if (rslt != null) {
                    if (iconId != -1) {
                        rslt.setIcon(iconId);
                    }
                    rslt.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            } else {
                rslt = menu.add(0, R.id.navigate_next, 0, "");
                if (rslt != null) {
                    if (iconId != -1) {
                        rslt.setIcon(iconId);
                    }
                    rslt.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
        return rslt;
    }

    /**
     * Returns true when the selection was handled here, so the caller can stop processing it; any
     * unlisted id returns false.
     */
    public static boolean CommangMenuOperation(Context fromContext, Activity fromActivity, int requestCode, MenuItem item) {
        if (item.getItemId() == 16908332) {  //返回箭头
            fromActivity.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.first_launch_CreateAccount_menu) { //创建账号
            AppLogger.log("create account from " + fromActivity.toString());
            CreateAccount(fromContext, fromActivity);
            return true;
        } else if (item.getItemId() == R.id.first_launch_Login_menu) {
            AppLogger.log("login from " + fromActivity.toString());
            SignWithEmail(fromContext, fromActivity);
            return true;
        } else if (item.getItemId() == R.id.Invite_Earn) { //邀请有奖
            AppLogger.log("invite & Earn from" + fromActivity.toString());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens SigninActivity on page 1 with its next button hidden, while CreateAccount opens page 0
     * without that flag. fromContext starts the activity and fromActivity only sets the
     * transition.
     */
    public static void SignWithEmail(Context fromContext, Activity fromActivity) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 1);
            bundle.putBoolean("IsShowNextButton", false);
            Intent i = new Intent(fromContext, SigninActivity.class);
            i.putExtras(bundle);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            fromContext.startActivity(i);
            fromActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    public static void CreateAccount(Context fromContext, Activity fromActivity) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 0);
            Intent i = new Intent(fromContext, SigninActivity.class);
            i.putExtras(bundle);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            fromContext.startActivity(i);
            fromActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }
}
