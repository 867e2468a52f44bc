package com.alnoro.jallator.workflow.pages.home;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.DeveloperActions;
import com.alnoro.jallator.tools.PermissionHelper;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.ErrorDialogFragment;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.fptiles.ww.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Support question form with up to 5 image attachments, sent through ServerApi.createFeedback.
 */
public class FeedbackQuestionActivity extends FBYActivity
  implements ErrorDialogFragment.DialogActionListener
{
  public static final String[] attachmentPermissions;
  public static final String[] cameraPermissions = { "android.permission.CAMERA" };
  public static final String[] storagePermissions = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };
  private LinearLayout attachFilesLayout;
  private List<String> attachedFiles = new ArrayList();
  private String cameraImagePath;
  private boolean needScreenShot = true;
  private String photoDirectory;
  private ProgressDialog progressDialog = null;
  private String priority = "";
  private String subject = "";
  private String tag = "";
  private String title = "";
  private String type = "";
  private boolean whereIsMyOrder;

  static
  {
    // attachmentPermissions is storage plus camera. The camera option is offered only when all of
    // them are granted.
    attachmentPermissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA" };
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    showNotificationDialog();
  }

  private void showNotificationDialog()
  {
    // Without extras every string field keeps its "" default. With extras, a missing title,
    // priority, subject or type becomes null. Tag is read only when present, so it stays "".
    Bundle localBundle = getIntent().getExtras();
    if (localBundle != null)
    {
      this.title = localBundle.getString("title");
      this.priority = localBundle.getString("priority");
      this.subject = localBundle.getString("subject");
      this.type = localBundle.getString("type");
      this.needScreenShot = localBundle.getBoolean("need_screen_shot", true);
      this.whereIsMyOrder = localBundle.getBoolean("where_is_my_order", false);
      if (localBundle.containsKey("tag"))
        this.tag = localBundle.getString("tag");
    }
    setContentView(R.layout.activity_feedbackquestion);
    TextView localTextView = (TextView)findViewById(R.id.camera_image_tip);
    ActivityNavigator.CommonSetActionbarIcon(this);
    ActionBar localActionBar = getSupportActionBar();
    if (localActionBar != null)
    {
      localActionBar.setDisplayHomeAsUpEnabled(true);
      setTitle(this.title);
    }
    ImageView localImageView = (ImageView)findViewById(R.id.contactUsCamera);
    this.attachFilesLayout = ((LinearLayout)findViewById(R.id.feedback_attach_files));
    localImageView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        FeedbackQuestionActivity.this.hideKeyboard();
        // Asks only for what is missing: 11 for storage when the camera is granted, 12 for the
        // camera when storage is granted, 13 for both.
        if (PermissionHelper.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.attachmentPermissions))
          FeedbackQuestionActivity.this.openAttachmentPicker();
        else if ((!PermissionHelper.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.storagePermissions)) && (PermissionHelper.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.cameraPermissions)))
          PermissionHelper.getInstance().requestPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.storagePermissions, 11, true);
        else if ((PermissionHelper.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.storagePermissions)) && (!PermissionHelper.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.cameraPermissions)))
          PermissionHelper.getInstance().requestPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.cameraPermissions, 12, true);
        else
          PermissionHelper.getInstance().requestPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.attachmentPermissions, 13, true);
      }
    });
    EditText localEditText = (EditText)findViewById(R.id.feedbackquestion_help_info);
    if (this.whereIsMyOrder)
      localEditText.setHint(R.string.CONTACT_US_ORDER_LATE_HINT);
    if (!this.needScreenShot)
    {
      // 8 is View.GONE. The camera button and its tip are removed when no screenshot is wanted.
      localImageView.setVisibility(8);
      localTextView.setVisibility(8);
    }
  }

  private void openAttachmentPicker()
  {
    try
    {
      List<String> localList = this.attachedFiles;
      // The limit is checked before the picker opens, so a sixth pick is never offered once 5
      // files are attached.
      if ((localList != null) && (localList.size() >= 5))
      {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle(R.string.CONTACT_US_ATTACHMENT_REACH_TITLE);
        localBuilder.setMessage(getResources().getString(R.string.CONTACT_US_ATTACHMENT_MAX_COUNT));
        localBuilder.setPositiveButton(R.string.TXT_OK, null);
        localBuilder.show();
        return;
      }
      Intent localIntent1 = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
      localIntent1.putExtra("android.intent.extra.LOCAL_ONLY", true);
      Intent localIntent2 = new Intent("android.media.action.IMAGE_CAPTURE");
      File localFile = new File(Environment.getExternalStorageDirectory() + "/Images");
      if (!localFile.exists())
        localFile.mkdirs();
      // The photo folder is resolved once and then reused. It tries DCIM/Camera/, then
      // DCIM/camera/, and falls back to the DCIM root.
      if (TextUtils.isEmpty(this.photoDirectory))
      {
        this.photoDirectory = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/");
        if (!new File(this.photoDirectory).exists())
        {
          this.photoDirectory = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/camera/");
          if (!new File(this.photoDirectory).exists())
            this.photoDirectory = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/");
        }
      }
      // Each launch gets a fresh name from the current milliseconds, e.g.
      // ".../Camera/123456789.jpg". A file exists there only if the camera wrote it.
      this.cameraImagePath = (this.photoDirectory + String.valueOf(System.currentTimeMillis()) + ".jpg");
      localIntent2.putExtra("output", Uri.fromFile(new File(this.cameraImagePath)));
      // With all permissions, the chooser shows the gallery plus camera capture. With storage
      // only, it shows the gallery alone. Otherwise nothing starts.
      if (PermissionHelper.getInstance().hasPermissions(this, attachmentPermissions))
      {
        Intent localIntent3 = Intent.createChooser(localIntent1, RegionHelper.getString(R.string.CONTACT_US_PICKER_TITLE));
        localIntent3.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[] { localIntent2 });
        // Request code 0 is the only one onActivityResult handles.
        startActivityForResult(localIntent3, 0);
      }
      else if (PermissionHelper.getInstance().hasPermissions(this, storagePermissions))
      {
        startActivityForResult(Intent.createChooser(localIntent1, RegionHelper.getString(R.string.CONTACT_US_SELECT_PHOTO_TITLE)), 0);
      }
    }
    catch (Exception localException)
    {
      AppLogger.error(localException.getLocalizedMessage());
    }
  }

  private String getLastImagePath()
  {
    // Newest image by date_added. It is used when a picker result has extras but no data URI.
    Cursor localCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "date_added DESC");
    String str;
    if (localCursor != null)
    {
      try
      {
        localCursor.moveToFirst();
        str = localCursor.getString(localCursor.getColumnIndex("_data"));
      }
      finally
      {
        localCursor.close();
      }
    }
    else
      str = "";
    return str;
  }

  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    // -1 is RESULT_OK. Cancelled picks are ignored.
    if ((paramInt2 == -1) && (paramInt1 == 0))
    {
      String str2;
      String str3;
      // The camera file wins because it exists only when this launch's capture succeeded.
      // Otherwise the path comes from the gallery result.
      if ((this.cameraImagePath != null) && (new File(this.cameraImagePath).exists()))
      {
        String str4 = this.cameraImagePath;
        str2 = new File(str4).getName();
        str3 = str4;
      }
      else if (paramIntent != null)
      {
        if (paramIntent.getExtras() != null)
        {
          Uri localUri = paramIntent.getData();
          if (localUri == null)
            str3 = getLastImagePath();
          else
            str3 = getPathFromUri(localUri);
        }
        else
        {
          str3 = getPathFromUri(paramIntent.getData());
        }
        if (TextUtils.isEmpty(str3))
          return;
        str2 = new File(str3).getName();
      }
      else
      {
        str3 = "";
        str2 = "";
        return;
      }
      // Duplicate paths are ignored, so the same image is never attached twice.
      if (this.attachedFiles.contains(str3))
        return;
      this.attachedFiles.add(str3);
      // Total size in bytes of all attachments, the new one included. Files that no longer exist
      // count as 0.
      long l = 0L;
      Iterator localIterator = this.attachedFiles.iterator();
      while (localIterator.hasNext())
        l += new File((String)localIterator.next()).length();
      // At most 5 attachments, 14 MB in total
      if ((this.attachedFiles.size() > 5) || (l > 14680064L))
      {
        String str1 = "";
        if (this.attachedFiles.size() > 5)
          str1 = getResources().getString(R.string.CONTACT_US_ATTACHMENT_MAX_COUNT);
        // The size check is assigned last, so its message wins when both limits are exceeded.
        // 14680064 = 14 × 1024 × 1024 bytes.
        if (l > 14680064L)
          str1 = getResources().getString(R.string.CONTACT_US_ATTACHMENT_REACH_MESSAGE);
        // The new path was added only so the totals included it. Removing it keeps the list within
        // the limits.
        this.attachedFiles.remove(str3);
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle(R.string.CONTACT_US_ATTACHMENT_REACH_TITLE);
        localBuilder.setMessage(str1);
        localBuilder.setPositiveButton(R.string.TXT_OK, null);
        localBuilder.show();
        return;
      }
      final View localView = View.inflate(this, R.layout.feedback_email_attach, null);
      TextView localTextView = (TextView)localView.findViewById(R.id.feedback_attach_name);
      ImageView localImageView = (ImageView)localView.findViewById(R.id.attach_delete);
      localImageView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          if (FeedbackQuestionActivity.this.attachFilesLayout != null)
          {
            FeedbackQuestionActivity.this.attachFilesLayout.removeView(localView);
            // The delete button's tag holds the full path, set below, so removing the row also
            // drops that path from attachedFiles.
            if ((paramAnonymousView.getTag() != null) && (FeedbackQuestionActivity.this.attachedFiles.contains(paramAnonymousView.getTag().toString())))
              FeedbackQuestionActivity.this.attachedFiles.remove(paramAnonymousView.getTag().toString());
          }
        }
      });
      // Only the displayed name gets the prefix, e.g. "123.jpg" shows as "IMG_123.jpg". The stored
      // path is unchanged.
      if (!str2.startsWith("IMG_"))
        str2 = String.format("IMG_%s", new Object[] { str2 });
      this.attachFilesLayout.addView(localView);
      localTextView.setText(str2);
      localImageView.setTag(str3);
      Uri localUri = Uri.fromFile(new File(str3));
      // The media scan makes a freshly captured photo show up in the gallery.
      sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri));
    }
  }

  public String getPathFromUri(Uri paramUri)
  {
    String str;
    Cursor localCursor = getContentResolver().query(paramUri, null, null, null, null);
    if (localCursor != null)
    {
      try
      {
        localCursor.moveToFirst();
        str = localCursor.getString(localCursor.getColumnIndex("_data"));
      }
      finally
      {
        localCursor.close();
      }
    }
    else
      str = "";
    return str;
  }

  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    // Any of the three codes reopens the picker once storage is granted. If the camera is still
    // denied, the picker offers the gallery only.
    if ((paramInt == 11) || (paramInt == 12) || (paramInt == 13))
    {
      if (PermissionHelper.getInstance().hasPermissions(this, storagePermissions))
      {
        new DeveloperActions(this).applyExistingUserId();
        openAttachmentPicker();
      }
      else
        ScreenLog.error(getClass().getSimpleName(), "permission denied");
    }
  }

  private void submitFeedback()
  {
    hideKeyboard();
    String str1 = ((EditText)findViewById(R.id.feedbackquesion_name)).getEditableText().toString();
    String str2 = ((EditText)findViewById(R.id.feedbackquestion_email)).getEditableText().toString().trim();
    String str3 = ((EditText)findViewById(R.id.feedbackquestion_help_info)).getEditableText().toString();
    String str7 = "";
    String str = "";
    // Name and message must be non-blank. The built text only flags that something is missing, and
    // the dialog shows a fixed message.
    if ((str1 == null) || (str1.trim().isEmpty()))
      str = str + "empty name";
    if ((str3 == null) || (str3.trim().isEmpty()))
    {
      str = str + "\n";
      str = str + "empty infor";
    }
    if (!str.isEmpty())
    {
      ErrorDialogFragment.newInstance(getResources().getString(R.string.DLG_TITLE_UNABLE_SIGN_UP), getResources().getString(R.string.DLG_TEXT_REQUIRED_FIELDS)).show(getSupportFragmentManager(), "ErrorDialogFragment");
      return;
    }
    // Only the email is trimmed. Name and message are sent as typed.
    if (!DeviceUtils.isValidEmail(str2))
    {
      ErrorDialogFragment.newInstance(getResources().getString(R.string.DLG_TITLE_UNABLE_SIGN_UP), getResources().getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL)).show(getSupportFragmentManager(), "ErrorDialogFragment");
      findViewById(R.id.feedbackquestion_email).requestFocus();
      return;
    }
    // The dialog is reused if still present. Both callbacks dismiss it and clear the field.
    if (this.progressDialog == null)
      this.progressDialog = new ProgressDialog(this);
    this.progressDialog.setTitle(R.string.TXT_FEEDBACKQUESTION_SUBMIT);
    this.progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
    this.progressDialog.show();
    String str4 = Account.getLastOrderNo();
    String str5 = StatusBarUtils.getReadableOsInfo();
    HashMap localHashMap = new HashMap();
    // Keys take the form "feedback_att_<index>_<name>", e.g. "feedback_att_0_123.jpg". The index
    // keeps same-named files from different folders apart. Empty or vanished paths are skipped but
    // still advance the index.
    for (int j = 0; j < this.attachedFiles.size(); j++)
    {
      String str6 = this.attachedFiles.get(j);
      if (!TextUtils.isEmpty(str6))
      {
        File localFile = new File(str6);
        if (localFile.exists())
          localHashMap.put("feedback_att_" + j + "_" + localFile.getName(), localFile);
      }
    }
    // The order id is null when the intent lacks the "current_order_id" extra. It is "" only when
    // there is no intent.
    ServerApi.getsInstance().createFeedback(str1, str2, str3, this.subject, this.priority, str4, str5, getIntent() != null ? getIntent().getStringExtra("current_order_id") : str7, this.tag, localHashMap, new ServerApi.ApiCallback()
    {
      public void onSuccess(JSONObject paramAnonymousJSONObject)
      {
        // The response can arrive after the user left. No dialog is built for a finishing
        // activity.
        if (FeedbackQuestionActivity.this.isFinishing())
          return;
        ProgressDialog localProgressDialog = FeedbackQuestionActivity.this.progressDialog;
        String str1 = null;
        if ((localProgressDialog != null) && (FeedbackQuestionActivity.this.progressDialog.isShowing()))
        {
          FeedbackQuestionActivity.this.progressDialog.dismiss();
          FeedbackQuestionActivity.this.progressDialog = null;
        }
        String str2;
        if (paramAnonymousJSONObject != null)
          str2 = paramAnonymousJSONObject.optString("title");
        else
          str2 = null;
        if (paramAnonymousJSONObject != null)
          str1 = paramAnonymousJSONObject.optString("message");
        // The server's title and message replace the defaults only when non-empty.
        new AlertDialog.Builder(FeedbackQuestionActivity.this).setTitle(TextUtils.isEmpty(str2) ? FeedbackQuestionActivity.this.getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_SUSSEEDED_INFO_TITLE) : str2).setMessage(TextUtils.isEmpty(str1) ? FeedbackQuestionActivity.this.getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_SUSSEEDED_INFO) : str1).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
          {
            paramAnonymous2DialogInterface.dismiss();
            // Self-service flows return to home, while other flows go back one screen.
            if ((FeedbackQuestionActivity.this.getIntent() != null) && (FeedbackQuestionActivity.this.getIntent().getBooleanExtra("is_from_selfservice", false)))
            {
              SelfServiceOrderHelper.getInstance().navigateToHome(FeedbackQuestionActivity.this);
              return;
            }
            FeedbackQuestionActivity.this.onBackPressed();
          }
        }).create().show();
      }

      public void onError(JSONObject paramAnonymousJSONObject)
      {
        if (FeedbackQuestionActivity.this.isFinishing())
          return;
        if ((FeedbackQuestionActivity.this.progressDialog != null) && (FeedbackQuestionActivity.this.progressDialog.isShowing()))
        {
          FeedbackQuestionActivity.this.progressDialog.dismiss();
          FeedbackQuestionActivity.this.progressDialog = null;
        }
        String str1 = paramAnonymousJSONObject.optString("title");
        String str2 = paramAnonymousJSONObject.optString("message");
        // An error without a message shows nothing. State loss is allowed because the response may
        // come after the state is saved.
        if (!TextUtils.isEmpty(str2))
          FeedbackQuestionActivity.this.getSupportFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(str1, str2), "ErrorDialogFragment").commitAllowingStateLoss();
      }
    });
  }

  protected void onStop()
  {
    super.onStop();
  }

  protected void onResume()
  {
    super.onResume();
  }

  protected void onPause()
  {
    super.onPause();
  }

  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    ActivityNavigator.CommonMenuCreation(paramMenu, R.string.COPY_ORDER_COMMAND, -1);
    return super.onCreateOptionsMenu(paramMenu);
  }

  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() == android.R.id.home)
    {
      hideKeyboard();
      onBackPressed();
    }
    else if (paramMenuItem.getItemId() == R.id.navigate_next)
    {
      hideKeyboard();
      submitFeedback();
    }
    // Every item is consumed, so super never receives menu selections.
    return true;
  }

  public void onDismissRequested(DialogFragment paramDialogFragment)
  {
    paramDialogFragment.dismiss();
  }

  private void hideKeyboard()
  {
    InputMethodManager localInputMethodManager = (InputMethodManager)getSystemService("input_method");
    View localView = getCurrentFocus();
    if (localView != null)
      localInputMethodManager.hideSoftInputFromWindow(localView.getWindowToken(), 2);
  }
}
