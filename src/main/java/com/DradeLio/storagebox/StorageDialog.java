/*
 * A dialog with two radio buttons that chooses between the primary storage directory and a second
 * external volume. onCreate checks the option matching the path stored in the "APPINFO"
 * preferences and disables the external option when no second volume is available. Tapping the
 * option that is not active opens a confirmation AlertDialog, and confirming writes the new paths
 * through saveStorageSetting and dismisses. Every dismissal, confirmed or not, passes
 * localSelected to the listener.
 */
package com.DradeLio.storagebox;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;

import app.download.ui.FileManager;

import java.io.File;

public class StorageDialog extends Dialog {

    private final Context context;
    private RadioButton localRadio = null;
    private RadioButton externalRadio = null;
    private StorageSelectListener listener = null;
    /**
     * True while the primary directory is the active choice. onCreate sets it from preferences,
     * saveStorageSetting overwrites it, and notifyListener reports it on dismiss.
     */
    private boolean localSelected = false;
    public StorageDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void onConfirmLocal(DialogInterface dialog, int which)
    {
        saveStorageSetting(true);
        this.dismiss();
    }
    private void onCancelLocal(DialogInterface dialog, int which)
    {
        this.dismiss();
    }

    private void onConfirmExternal(DialogInterface dialog, int which)
    {
        saveStorageSetting(false);
        this.dismiss();
    }
    private void onCancelExternal(DialogInterface dialog, int which)
    {
        this.dismiss();
    }

    /**
     * Tapping the option that is already active only dismisses. Tapping the other option asks for
     * confirmation first, and only the positive button saves.
     */
    private void onRadioClicked(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (v.getId() == R.id.radioButton_local)
        {
                if (!localSelected)
                {
                    builder.setMessage("기존 : SD 저장소\n변경 : 내부 저장소\n\n내부 저장소로 변경하시겠습니까?").setCancelable(true).setPositiveButton("확인", (DialogInterface dialog, int which) -> {
                        onConfirmLocal(dialog,which);
                    }).setNegativeButton("취소", (DialogInterface dialog, int which) -> {
                        onCancelLocal(dialog,which);
                    });
                    builder.create().show();
                }
                else
                {
                    this.dismiss();
                }
        }
        else
        {
                if (localSelected)
                {
                    builder.setMessage("기존 : 내부 저장소\n변경 : SD 저장소\n\nSD 저장소로 변경하시겠습니까?").setCancelable(true).setPositiveButton("확인", (DialogInterface dialog, int which) -> {
                        onConfirmExternal(dialog,which);
                    }).setNegativeButton("취소", (DialogInterface dialog, int which) -> {
                        onCancelExternal(dialog,which);
                    });
                    builder.create().show();
                }
                else
                {
                    this.dismiss();
                }
        }
    }
    View.OnClickListener radioClickListener = (View v)->{onRadioClicked(v);};
    /**
     * Runs on every dismissal, including cancels and same-option taps, so the listener may receive
     * an unchanged value.
     */
    private void notifyListener(DialogInterface i)
    {
        if (listener != null)
            this.listener.onSelected(localSelected);
    }

    /**
     * The value finally stored under storagePathKey is the path onCreate compares later to decide
     * which radio button is checked.
     */
    private void saveStorageSetting(boolean to_local)
    {
        SharedPreferences sp = context.getSharedPreferences("APPINFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        String savePath;

        // Entry 0 of getExternalFilesDirs is the primary storage directory. It is always written
        // under WeStoreApp.internalStoragePathKey.
        savePath = this.getContext().getExternalFilesDirs(null)[0].getPath();
        String key = WeStoreApp.internalStoragePathKey;
        prefEditor.putString(key, savePath);
        //내부 저장소
        localSelected = true;
        if (!to_local)
        {
            //외부 저장소
            File[] paths = context.getExternalFilesDirs(null);
            localSelected = false;
            // Without a usable second volume, the external choice falls back to the primary path
            // and localSelected ends true, so the listener reports local.
            if (paths == null || paths.length < 2 || (paths.length >= 2 && paths[1] == null))
            {
                savePath = this.getContext().getExternalFilesDirs(null)[0].getPath();
                localSelected = true;
            }
            else
            {
                savePath = paths[1].getAbsolutePath();
            }
            key = WeStoreApp.sdcardStoragePathKey;
            prefEditor.putString(key, savePath);

            // FileManager setup runs only for the external choice, and an exception there does not
            // stop the preferences from being written.
            try {
                FileManager.create("Wedisk", context).initContent();
            }catch (Exception e){

            }
        }
        //메인 저장소
        key = WeStoreApp.storagePathKey;
        prefEditor.putString(key, savePath);

        // apply writes to disk asynchronously, but the in-memory preferences show the new values
        // at once.
        prefEditor.apply();
    }

    public void setListener(StorageSelectListener listener)
    {
        this.listener = listener;
    }

    /**
     * Receives true when the primary directory is the active choice once the dialog closes.
     */
    public interface StorageSelectListener{
        void onSelected(boolean to_local);
    }

    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.image_view_content_listview_select_storage);

        RadioGroup radioGroup = findViewById(R.id.storageRadioGroup);
        localRadio = findViewById(R.id.radioButton_local);
        externalRadio = findViewById(R.id.radioButton_external);

        String localStorage = context.getExternalFilesDirs(null)[0].getPath();
        SharedPreferences sp = context.getSharedPreferences("APPINFO", Context.MODE_PRIVATE);
        String phyPath = sp.getString(WeStoreApp.storagePathKey, "");

        File[] paths = context.getExternalFilesDirs(null);
        // Index 1 is the second external files directory. When it is missing or null, the external
        // option is disabled.
        if (paths!=null && paths.length<2 || (paths.length >=2 && paths[1] == null))
            findViewById(R.id.radioButton_external).setEnabled(false);

        localRadio.setOnClickListener(radioClickListener);
        externalRadio.setOnClickListener(radioClickListener);

        // An unset path, or one equal to the primary directory, counts as local. Any other stored
        // path checks the external option.
        if (phyPath.compareTo("") == 0 || phyPath.compareTo(localStorage) == 0)
        {
            localRadio.setChecked(true);
            localSelected = true;
        }
        else
        {
            externalRadio.setChecked(true);
            localSelected = false;
        }

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.copyFrom(getWindow().getAttributes());
        // Wrap-content width and height let the dialog size itself to its layout instead of the
        // default window width.
        lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lpWindow);

        // Registered after the selection state is established, so every dismissal reports a
        // defined localSelected.
        this.setOnDismissListener((DialogInterface i)->{notifyListener(i);});
    }
}
