/*
 * Collects a feedback form with up to five image attachments and sends it to the server. Intent
 * extras set the title, subject, priority, type, tag, the help-text hint and whether the camera
 * button shows. The camera button checks storage and camera permissions and either opens a chooser
 * or requests the missing ones; onRequestPermissionsResult reopens the chooser once storage is
 * granted. A pick comes back through onActivityResult with request code 0, which resolves a file
 * path, checks it against the count and size limits, stores it in attachedFiles and adds a row
 * that has a delete button. The navigate_next menu item validates the form, shows a progress
 * dialog and posts the fields and files through ServerApi, whose callbacks show the outcome.
 */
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
import androidx.core.content.FileProvider;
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

public class FeedbackQuestionActivity extends FBYActivity
  implements ErrorDialogFragment.DialogActionListener
{
  /**
   * Storage and camera permissions together; set in the static block below and used to decide
   * whether the full chooser can open.
   */
  public static final String[] attachmentPermissions;
  public static final String[] cameraPermissions = { "android.permission.CAMERA" };
  public static final String[] storagePermissions = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };
  private LinearLayout attachFilesLayout;
  /**
   * Paths of the attached images with no duplicates. It is shared by the chooser,
   * onActivityResult, the delete buttons and submitFeedback.
   */
  private List<String> attachedFiles = new ArrayList();
  /**
   * Path for the next camera capture, renewed each time the chooser opens; onActivityResult takes
   * its existence as proof that the camera wrote the image.
   */
  private String cameraImagePath;
  private boolean needScreenShot = true;
  /**
   * DCIM folder for captures, worked out on the first chooser opening and then reused.
   */
  private String photoDirectory;
  /**
   * Created on first submit, reused afterwards, and set back to null once a callback dismisses it.
   */
  private ProgressDialog progressDialog = null;
  /**
   * These strings start empty, but setupView sets them to null when their extra is missing.
   */
  private String priority = "";
  private String subject = "";
  private String tag = "";
  private String title = "";
  private String type = "";
  private boolean whereIsMyOrder;

  static
  {
    attachmentPermissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA" };
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setupView();
  }

  private void setupView()
  {
    // Without extras every field keeps its default. With extras, a missing key gives null for the
    // strings, because getString returns null, but tag is only overwritten when its key is
    // present.
    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      this.title = extras.getString("title");
      this.priority = extras.getString("priority");
      this.subject = extras.getString("subject");
      this.type = extras.getString("type");
      this.needScreenShot = extras.getBoolean("need_screen_shot", true);
      this.whereIsMyOrder = extras.getBoolean("where_is_my_order", false);
      if (extras.containsKey("tag"))
        this.tag = extras.getString("tag");
    }
    setContentView(R.layout.activity_feedbackquestion);
    TextView cameraTipView = (TextView)findViewById(R.id.camera_image_tip);
    ActivityNavigator.CommonSetActionbarIcon(this);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      // The title is only set when an action bar exists.
      setTitle(this.title);
    }
    ImageView cameraButton = (ImageView)findViewById(R.id.contactUsCamera);
    this.attachFilesLayout = ((LinearLayout)findViewById(R.id.feedback_attach_files));
    cameraButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        FeedbackQuestionActivity.this.hideKeyboard();
        // All permissions held opens the chooser. Storage missing with camera held asks for
        // storage (code 11); storage held with camera missing asks for camera (code 12); otherwise
        // all three are requested (code 13).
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
    EditText helpInfoEdit = (EditText)findViewById(R.id.feedbackquestion_help_info);
    // For the where-is-my-order case the help field gets an order-late hint.
    if (this.whereIsMyOrder)
      helpInfoEdit.setHint(R.string.CONTACT_US_ORDER_LATE_HINT);
    if (!this.needScreenShot)
    {
      // The camera button and its tip are removed when no screenshot is wanted.
      cameraButton.setVisibility(View.GONE);
      cameraTipView.setVisibility(View.GONE);
    }
  }

  private void openAttachmentPicker()
  {
    try
    {
      // The five-attachment cap is checked before opening the chooser; onActivityResult enforces
      // it again.
      if ((this.attachedFiles != null) && (this.attachedFiles.size() >= 5))
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.CONTACT_US_ATTACHMENT_REACH_TITLE);
        builder.setMessage(getResources().getString(R.string.CONTACT_US_ATTACHMENT_MAX_COUNT));
        builder.setPositiveButton(R.string.TXT_OK, null);
        builder.show();
        return;
      }
      Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
      pickIntent.putExtra("android.intent.extra.LOCAL_ONLY", true);
      Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
      File imagesDir = new File(Environment.getExternalStorageDirectory() + "/Images");
      if (!imagesDir.exists())
        imagesDir.mkdirs();
      // Tries DCIM/Camera, then DCIM/camera, then DCIM itself, and caches the first folder that
      // exists.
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
      // The file name is the current time in milliseconds, so a clock value of 123456789 gives
      // "123456789.jpg" in that folder.
      this.cameraImagePath = (this.photoDirectory + String.valueOf(System.currentTimeMillis()) + ".jpg");
      // The camera app writes through a content URI of the app's FileProvider, as a file URI may
      // not leave the app.
      captureIntent.putExtra("output", FileProvider.getUriForFile(this, "com.zalrolix.fptiles.ww.photoTileProvider", new File(this.cameraImagePath)));
      // With every permission, the chooser offers gallery picking plus camera capture as an extra
      // initial intent; with storage only, it offers just the gallery; with neither, nothing
      // opens. Both use request code 0.
      if (PermissionHelper.getInstance().hasPermissions(this, attachmentPermissions))
      {
        Intent chooserIntent = Intent.createChooser(pickIntent, RegionHelper.getString(R.string.CONTACT_US_PICKER_TITLE));
        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[] { captureIntent });
        startActivityForResult(chooserIntent, 0);
      }
      else if (PermissionHelper.getInstance().hasPermissions(this, storagePermissions))
      {
        startActivityForResult(Intent.createChooser(pickIntent, RegionHelper.getString(R.string.CONTACT_US_SELECT_PHOTO_TITLE)), 0);
      }
    }
    catch (Exception e)
    {
      AppLogger.error(e.getLocalizedMessage());
      // The user is told the picker did not open.
      new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(R.string.error_message_generic).setPositiveButton(R.string.TXT_OK, null).show();
    }
  }

  private String getLastImagePath()
  {
    // Sorted newest first, so the first row's _data column is the path of the most recently added
    // image; a null cursor gives "".
    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "date_added DESC");
    String path;
    if (cursor != null)
    {
      try
      {
        cursor.moveToFirst();
        path = cursor.getString(cursor.getColumnIndex("_data"));
      }
      finally
      {
        cursor.close();
      }
    }
    else
      path = "";
    return path;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled picks are ignored.
    if ((resultCode == RESULT_OK) && (requestCode == 0))
    {
      String fileName;
      String filePath;
      // A file at the capture path wins over the returned intent, since the camera writes to that
      // path and may return no data.
      if ((this.cameraImagePath != null) && (new File(this.cameraImagePath).exists()))
      {
        String capturedPath = this.cameraImagePath;
        fileName = new File(capturedPath).getName();
        filePath = capturedPath;
      }
      else if (data != null)
      {
        // When extras exist but no URI is given, the newest image in MediaStore is used; otherwise
        // the URI is resolved to a path.
        if (data.getExtras() != null)
        {
          Uri uri = data.getData();
          if (uri == null)
            filePath = getLastImagePath();
          else
            filePath = getPathFromUri(uri);
        }
        else
        {
          filePath = getPathFromUri(data.getData());
        }
        // An unresolved path attaches nothing.
        if (TextUtils.isEmpty(filePath))
          return;
        fileName = new File(filePath).getName();
      }
      else
      {
        filePath = "";
        fileName = "";
        return;
      }
      // Picking a file that is already attached does nothing.
      if (this.attachedFiles.contains(filePath))
        return;
      this.attachedFiles.add(filePath);
      // Sums the sizes of all attached files, the new one included; File.length gives 0 for a
      // missing file.
      long totalSize = 0L;
      Iterator iterator = this.attachedFiles.iterator();
      while (iterator.hasNext())
        totalSize += new File((String)iterator.next()).length();
      // At most 5 attachments, 14 MB in total
      if ((this.attachedFiles.size() > 5) || (totalSize > 14680064L))
      {
        // When both limits are exceeded, the size message wins because it is assigned last.
        String message = "";
        if (this.attachedFiles.size() > 5)
          message = getResources().getString(R.string.CONTACT_US_ATTACHMENT_MAX_COUNT);
        if (totalSize > 14680064L)
          message = getResources().getString(R.string.CONTACT_US_ATTACHMENT_REACH_MESSAGE);
        // Dropping the new path leaves the list as it was before this pick.
        this.attachedFiles.remove(filePath);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.CONTACT_US_ATTACHMENT_REACH_TITLE);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.TXT_OK, null);
        builder.show();
        return;
      }
      // Each attachment gets its own row; the delete button's tag is set to the file path below,
      // so a click removes both the row and that path from attachedFiles.
      final View row = View.inflate(this, R.layout.feedback_email_attach, null);
      TextView nameView = (TextView)row.findViewById(R.id.feedback_attach_name);
      ImageView deleteButton = (ImageView)row.findViewById(R.id.attach_delete);
      deleteButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if (FeedbackQuestionActivity.this.attachFilesLayout != null)
          {
            FeedbackQuestionActivity.this.attachFilesLayout.removeView(row);
            if ((view.getTag() != null) && (FeedbackQuestionActivity.this.attachedFiles.contains(view.getTag().toString())))
              FeedbackQuestionActivity.this.attachedFiles.remove(view.getTag().toString());
          }
        }
      });
      // Only the shown name gets the prefix: "123.jpg" is shown as "IMG_123.jpg", while
      // attachedFiles keeps the real path.
      if (!fileName.startsWith("IMG_"))
        fileName = String.format("IMG_%s", new Object[] { fileName });
      this.attachFilesLayout.addView(row);
      nameView.setText(fileName);
      deleteButton.setTag(filePath);
      Uri uri = Uri.fromFile(new File(filePath));
      // Asks the media scanner to index the file so it shows up in MediaStore queries.
      sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
    }
  }

  public String getPathFromUri(Uri uri)
  {
    String path;
    // Reads the _data column of the first row as a file path; a null cursor gives "".
    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
    if (cursor != null)
    {
      try
      {
        cursor.moveToFirst();
        path = cursor.getString(cursor.getColumnIndex("_data"));
      }
      finally
      {
        cursor.close();
      }
    }
    else
      path = "";
    return path;
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // All three request codes are handled alike: the chooser reopens only if storage is granted,
    // and openAttachmentPicker then chooses which chooser to show from the current permissions.
    if ((requestCode == 11) || (requestCode == 12) || (requestCode == 13))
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
    String name = ((EditText)findViewById(R.id.feedbackquesion_name)).getEditableText().toString();
    String email = ((EditText)findViewById(R.id.feedbackquestion_email)).getEditableText().toString().trim();
    String helpInfo = ((EditText)findViewById(R.id.feedbackquestion_help_info)).getEditableText().toString();
    // The text collected here only serves as an emptiness test; the dialog shows a generic
    // required-fields message.
    String missing = "";
    if ((name == null) || (name.trim().isEmpty()))
      missing = missing + "empty name";
    if ((helpInfo == null) || (helpInfo.trim().isEmpty()))
    {
      missing = missing + "\n";
      missing = missing + "empty infor";
    }
    if (!missing.isEmpty())
    {
      ErrorDialogFragment.newInstance(getResources().getString(R.string.DLG_TITLE_UNABLE_SIGN_UP), getResources().getString(R.string.DLG_TEXT_REQUIRED_FIELDS)).show(getSupportFragmentManager(), "ErrorDialogFragment");
      return;
    }
    // Only the email is trimmed; name and help text are sent as typed.
    if (!DeviceUtils.isValidEmail(email))
    {
      ErrorDialogFragment.newInstance(getResources().getString(R.string.DLG_TITLE_UNABLE_SIGN_UP), getResources().getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL)).show(getSupportFragmentManager(), "ErrorDialogFragment");
      findViewById(R.id.feedbackquestion_email).requestFocus();
      return;
    }
    if (this.progressDialog == null)
      this.progressDialog = new ProgressDialog(this);
    this.progressDialog.setTitle(R.string.TXT_FEEDBACKQUESTION_SUBMIT);
    this.progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
    this.progressDialog.show();
    String lastOrderNo = Account.getLastOrderNo();
    String osInfo = StatusBarUtils.getReadableOsInfo();
    // Keys take the form "feedback_att_<index>_<name>": index 0 with "/x/IMG_1.jpg" gives
    // "feedback_att_0_IMG_1.jpg", and the index keeps keys distinct when names repeat. Empty paths
    // and missing files are skipped.
    HashMap attachments = new HashMap();
    for (int index = 0; index < this.attachedFiles.size(); index++)
    {
      String path = this.attachedFiles.get(index);
      if (!TextUtils.isEmpty(path))
      {
        File file = new File(path);
        if (file.exists())
          attachments.put("feedback_att_" + index + "_" + file.getName(), file);
      }
    }
    // The current_order_id extra is null when the intent lacks it.
    ServerApi.getsInstance().createFeedback(name, email, helpInfo, this.subject, this.priority, lastOrderNo, osInfo, getIntent() != null ? getIntent().getStringExtra("current_order_id") : "", this.tag, attachments, new ServerApi.ApiCallback()
    {
      public void onSuccess(JSONObject response)
      {
        // Once the activity is finishing, the callback shows nothing.
        if (FeedbackQuestionActivity.this.isFinishing())
          return;
        String message = null;
        if ((FeedbackQuestionActivity.this.progressDialog != null) && (FeedbackQuestionActivity.this.progressDialog.isShowing()))
        {
          FeedbackQuestionActivity.this.progressDialog.dismiss();
          FeedbackQuestionActivity.this.progressDialog = null;
        }
        String title;
        // The title and message fall back to the built-in success strings when the response is
        // null or their fields are empty.
        if (response != null)
          title = response.optString("title");
        else
          title = null;
        if (response != null)
          message = response.optString("message");
        new AlertDialog.Builder(FeedbackQuestionActivity.this).setTitle(TextUtils.isEmpty(title) ? FeedbackQuestionActivity.this.getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_SUSSEEDED_INFO_TITLE) : title).setMessage(TextUtils.isEmpty(message) ? FeedbackQuestionActivity.this.getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_SUSSEEDED_INFO) : message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            // Requests from self-service go back home; others go back one screen.
            if ((FeedbackQuestionActivity.this.getIntent() != null) && (FeedbackQuestionActivity.this.getIntent().getBooleanExtra("is_from_selfservice", false)))
            {
              SelfServiceOrderHelper.getInstance().navigateToHome(FeedbackQuestionActivity.this);
              return;
            }
            FeedbackQuestionActivity.this.onBackPressed();
          }
        }).create().show();
      }

      public void onError(JSONObject response)
      {
        if (FeedbackQuestionActivity.this.isFinishing())
          return;
        if ((FeedbackQuestionActivity.this.progressDialog != null) && (FeedbackQuestionActivity.this.progressDialog.isShowing()))
        {
          FeedbackQuestionActivity.this.progressDialog.dismiss();
          FeedbackQuestionActivity.this.progressDialog = null;
        }
        // An error dialog shows only when the response has a message; commitAllowingStateLoss lets
        // it commit after the activity state has been saved.
        String title = response.optString("title");
        String message = response.optString("message");
        if (!TextUtils.isEmpty(message))
          FeedbackQuestionActivity.this.getSupportFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(title, message), "ErrorDialogFragment").commitAllowingStateLoss();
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

  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Adds the menu item that is labelled with the COPY_ORDER_COMMAND string.
    ActivityNavigator.CommonMenuCreation(menu, R.string.COPY_ORDER_COMMAND, -1);
    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      hideKeyboard();
      onBackPressed();
    }
    else if (item.getItemId() == R.id.navigate_next)
    {
      hideKeyboard();
      submitFeedback();
    }
    // Returns true for every item, so items other than home and navigate_next are consumed without
    // any action.
    return true;
  }

  public void onDismissRequested(DialogFragment dialogFragment)
  {
    dialogFragment.dismiss();
  }

  private void hideKeyboard()
  {
    InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
    View focusedView = getCurrentFocus();
    // Nothing is done when no view has focus.
    if (focusedView != null)
      imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }
}
