/*
 * Shows a dialog that lists a zip archive's entry names and extracts them when asked. onCreate
 * opens the archive and fills the list. The unzip button starts UnzipTask, which writes the
 * entries on a background thread while a Handler-posted runnable reads the task's counters to move
 * two progress bars. The cancelled flag is shared by the buttons and the task, which checks it
 * between entries and between buffer reads. After a run that was neither cancelled nor failed, the
 * archive file is deleted.
 */
package app.download.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.DradeLio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDialog extends Dialog {
    
    private final String zipPath;
    private ZipFile zipFile;
    private ZipEntryAdapter adapter;
    
    private TextView fileNameView;
    private ListView fileListView;
    private ProgressBar totalProgress;
    private ProgressBar fileProgress;
    private Button unzipButton;
    private Button cancelButton;
    
    /**
     * Set by the cancel button. Once it is true, doInBackground stops at its next check and
     * onPostExecute shows the cancel message instead of deleting the archive.
     */
    private boolean cancelled = false;
    
    public ZipDialog(Context context, String zipPath) {
        super(context);
        this.zipPath = zipPath;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_zip);
        
        // Initialize views
        fileNameView = findViewById(R.id.fileNameTextView);
        fileListView = findViewById(R.id.zipFilelistView);
        totalProgress = findViewById(R.id.totalProgressBar);
        fileProgress = findViewById(R.id.progressBar);
        unzipButton = findViewById(R.id.compress_Unzip);
        cancelButton = findViewById(R.id.compress_Unzip_Cancel);
        
        try {
            // Entry names are decoded as EUC-KR instead of ZipFile's default UTF-8.
            zipFile = new ZipFile(zipPath, Charset.forName("EUC-KR"));
            List<String> entries = new ArrayList<>();
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                entries.add(enumeration.nextElement().getName());
            }
            adapter = new ZipEntryAdapter(entries);
        } catch (IOException e) {
            e.printStackTrace();
            // An archive that cannot be opened has nothing to extract.
            unzipButton.setEnabled(false);
        }
        
        File f = new File(zipPath);
        fileNameView.setText(f.getName());
        
        // adapter is still null when the archive failed to open, which leaves the list empty.
        fileListView.setAdapter(adapter);
        
        unzipButton.setOnClickListener(onUnzipClick);
        cancelButton.setOnClickListener(onCancelClick);
    }
    
    private final View.OnClickListener onUnzipClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The UnzipTask constructor runs here on the UI thread and reads adapter's count to
            // set the maximum of the overall bar.
            new UnzipTask().execute();
            cancelled = false;
            unzipButton.setEnabled(false);
        }
    };
    
    private final View.OnClickListener onCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelled = true;
            unzipButton.setEnabled(true);
            // The dialog closes at once. A running task keeps going until it next checks the flag,
            // and then onPostExecute reports the cancel.
            dismiss();
        }
    };
    
    class UnzipTask extends AsyncTask<Void, Void, Void> {
    
        /**
         * These counters are written by doInBackground and read by progressUpdater on the UI
         * thread.
         */
        private int entryIndex = 0;
        private long bytesRead = 0L;
        private long currentEntrySize;
        private boolean failed = false;
        private String outputDir;
        private final Handler handler;
        
        public UnzipTask() {
            totalProgress.setMax(adapter.getCount());
            totalProgress.setProgress(0);
            // The per-file bar runs from 0 to 1024, so its value is the share of the current entry
            // already read, scaled to 1024.
            fileProgress.setMax(1024);
            
            handler = new Handler();
        }
        
        private final Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                totalProgress.setProgress(entryIndex);
                // Example: after 4096 of 8192 bytes, (4097 / 8192) * 1024 gives 512, half the bar.
                fileProgress.setProgress((int) ((bytesRead + 1.0) / currentEntrySize * 1024.0));
                // The runnable reschedules itself every 150 ms and is also posted once per entry.
                // Removing pending copies first keeps only one in the queue; onPostExecute ends it.
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 150L);
            }
        };
        
        @Override
        protected Void doInBackground(Void... params) {
            File f = new File(zipPath);
            String filename = f.getName();
            // Output goes next to the archive in a folder named after it without its extension, so
            // "/x/a.zip" extracts into "/x/a". A name without a dot cannot give its folder the
            // archive's own name, so "/x/a" extracts into "/x/a_unzip".
            int dot = f.getName().lastIndexOf('.');
            filename = dot != -1 ? filename.substring(0, dot) : filename + "_unzip";
            
            // The parent File is turned into its path string and joined with "/" to form
            // outputDir.
            outputDir = f.getParentFile() + "/" + filename;
            File targetDirectory = new File(outputDir);
            targetDirectory.mkdirs();
            
            final Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements() && !cancelled) {
                final ZipEntry entry = enumeration.nextElement();
                // The count goes up before the skip checks, so skipped entries and folder entries
                // still move the overall bar.
                entryIndex += 1;
                bytesRead = 0L;
                currentEntrySize = entry.getSize();
                handler.post(progressUpdater);
                try {
                    File outputFile = new File(outputDir + "/" + entry.getName());
                    // An entry whose name resolves outside the target folder, such as "../x", is
                    // skipped. The check compares canonical paths.
                    if (!isInsideDirectory(targetDirectory, outputFile)) {
                        continue;
                    }
                    // A folder entry ("d/") becomes a folder, not an empty file.
                    if (entry.isDirectory()) {
                        outputFile.mkdirs();
                        continue;
                    }
                    InputStream is = zipFile.getInputStream(entry);
                    
                    // Parent folders are created here because an entry inside a folder can come
                    // before that folder's own entry, or without one.
                    outputFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    byte[] buffer = new byte[8192];
                    int len;
                    while (is.available() > 0 && !cancelled) {
                        len = is.read(buffer);
                        if (len <= 0) {
                            break;
                        }
                        bytesRead += len;
                        fos.write(buffer, 0, len);
                    }
                    is.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // An error on one entry marks the run as failed, but the loop goes on with the
                    // remaining entries.
                    failed = true;
                }
            }
            return null;
        }
        
        private boolean isInsideDirectory(File base, File target) throws IOException {
            // Adding the separator keeps a sibling folder such as "/x/ab" from matching the base
            // "/x/a".
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Stops the progress runnable, which would otherwise keep posting itself every 150 ms.
            handler.removeCallbacks(progressUpdater);
            // An entry that failed to extract keeps the archive.
            if (!cancelled && !failed) {
                Toast.makeText(getContext(), "압축풀기 완료!", Toast.LENGTH_SHORT).show();
                // 원본 ZIP 파일 삭제
                FileUtils.deleteRecursively(new File(zipPath));
            } else {
                Toast.makeText(getContext(), cancelled ? "압축풀기 취소!" : "압축풀기 실패!", Toast.LENGTH_SHORT).show();
            }
            unzipButton.setEnabled(true);
            dismiss();
        }
    }
    
    class ZipEntryAdapter extends BaseAdapter {
        
        private final List<String> names;
        
        public ZipEntryAdapter(List<String> names) {
            this.names = names;
        }
        
        @Override
        public String getItem(int position) {
            return names.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }
        
        @Override
        public int getCount() {
            return names.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            if (view == null) {
                LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row view is inflated only when there is no recycled convertView to reuse.
                view = inf.inflate(R.layout.activity_zip_listrow, parent, false);
            }
            
            TextView itemText = view.findViewById(R.id.itemText);
            itemText.setText(names.get(position));
            
            return view;
        }
    }
}
