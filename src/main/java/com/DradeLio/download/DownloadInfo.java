package com.DradeLio.download;

import app.download.ui.FileItem;
import app.download.ui.FileManager;
import app.download.ui.FileUtils;

import java.io.File;

public class DownloadInfo {
    public enum State {
        DUPLICATION,        // Duplicated Param
        ERROR_STOP,         // 다운로드 실패 이후 N회 재시도
        DOWNLOAD_STOP,
        PREPARE,
        CONENT_URL,
        DOWNLOAD_PREPARE,   // download Param 얻기
        DOWNLOADING,        // 다운로드 중
        DOWNLOAD_FINISH,    // 다운로드 완료
        DOWNLOAD_PAUSE,     // 다운로드 일시중단
    };
    public enum ErrorCode {
        NONE,                       // None
        RETRY_DOWN_ERROR,           // 설정된 N번 재 시도
        CONENT_URL_ERROR,           // Contents Url Error
        DOWNLOAD_PREPARE_ERROR,     // Contents Param Error
        OPEN_CONNECTION_ERROR,      // Connection 실패
        TEMPFILE_CREATE_ERROR,      // temp file create error
        OUTPUTFILE_CREATE_ERROR,    // output file create error
        OUTPUTFILE_NOT_CLOSE_CERROR,// output file close error before remove & reCreate
        DOWNLOADING_EROR,            // 다운로드 에러
        OUTPUTFILE_CLOSE,           // output file close error
        INPUTFILE_CLOSE,            // input file close error
        DOWNLOAD_FINISH_ERROR,      // Download finish error
        CONNECTION_DISCONNECT_ERROR,// Connection disconnect error
        INPUTFILE_CLOSE_ERROR,      // input file close error
        OUTPUTFILE_CLOSE_ERROR,     // output file close error
        OUTPUTFILE_CANT_SEEK_CERROR // fails to seek in the output file
    };
    public enum Command {
        CMD_NONE,               // None
        CMD_PAUSE,              // 사용자 명령 - 다운로드 중단
        CMD_CANCEL              // 사용자 명령 - 다운로드 취소 (삭제 상태)
    };

    public DownloadInfo(String content_type, String content_id, String contentseq, String folder_name, 
                        String file_index, String file_name, long file_size, String emergency1, String emergency2) {
        contentType = content_type;
        contentId = content_id;
        contentSeq = contentseq;
        folderName = folder_name;
        // Strips runs of '\', 'b', '&' or '#' followed by digits and one of '\', 'b' or ';', for
        // example "Tom&#39;s" becomes "Toms".
        folderName = folderName.replaceAll("[\\\\b&#\\\\b]+[0-9]+[\\\\b;\\\\b]", "");
        fileIndex = file_index;
        fileName = file_name;
        // Removes ; \ / : * ? " < > | & and ', for example "a/b:c.pdf" becomes "abc.pdf".
        fileName = fileName.replaceAll("[;\\\\/:*?\"<>|&']", "");
        fileSize = file_size;
        this.emergency1 = emergency1;
        this.emergency2 = emergency2;
        // Created from the cleaned names, so isSavedInFolder checks the sanitized path.
        fileContent = FileManager.getInstance().createFileItem(content_type, folderName, fileName);
    }

    /**
     * Clears the user command and error but keeps the byte counts. resetProgress does the reverse.
     */
    public void reset() {
        forceState = Command.CMD_NONE;
        state = State.DOWNLOAD_PREPARE;
        error = ErrorCode.NONE;
    }

    public String getContentType() {
        return contentType;
    }

    public Command getForceState() {
        return forceState;
    }

    public String getProgressText() {

        // The percent is truncated, not rounded, so 99.9 shows as 99%.
        String result = " [" + (int) percent + "%] ";
        result += FileUtils.formatSize(read, "GB");
        result += " / ";
        result += FileUtils.formatSize(total, "GB");
        return result;
    }

    public File getFile() {
        return file;
    }

    public boolean isSavedInFolder() {
        return fileContent.exists();
    }

    /**
     * Zeroes the counters and state but keeps forceState, so a pause or cancel survives.
     */
    public void resetProgress() {
        total = 0;
        read = 0;
        percent = 0;
        state = State.DOWNLOAD_PREPARE;
        error = ErrorCode.NONE;
    }
    public void resetRetry() {
        retryCount = 0;
    }
    /**
     * Caps the count at 2 and always returns true. DownloadController.isLastRetryFailed relies on
     * that cap.
     */
    public boolean incrementRetry() {
        if (retryCount < 2) {
            retryCount++;
        }
        return true;
    }

    public void setState(State state, ErrorCode error) {
        // DOWNLOAD_STOP, PREPARE and CONENT_URL leave the checked flag unchanged.
        switch (state) {
            case DUPLICATION: // Duplicated Param
            case DOWNLOAD_PAUSE:      // 다운로드 일시중단
            case ERROR_STOP: // 다운로드 실패 이후 N회 재시도
            case DOWNLOAD_FINISH: // 다운로드 완료
                fileContent.checked = false;
                break;
            case DOWNLOADING: // 다운로드 중
            case DOWNLOAD_PREPARE: // download Param 얻기
                fileContent.checked = true;
                break;
        }
        this.state = state;
        this.error = error;
    }

    public void setForceState(Command state) {
        forceState = state;
    }

    public void addProgress(int delta) {
        read += delta;
        // For example, read 500 of total 2000 gives 25.0. A total of -1 gives 0.
        percent = (total > -1) ? ((float) read / total) * 100 : 0;
    }

    public void setFile(File outfile) {
        file = outfile;
    }

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "mDownState=" + state +
                ", mError=" + error +
                ", mFileContent=" + fileContent +
                ", mDownloadTask=" + task +
                ", mContentType='" + contentType + '\'' +
                ", mContentID='" + contentId + '\'' +
                ", mContentSeq='" + contentSeq + '\'' +
                ", mFolderName='" + folderName + '\'' +
                ", mFileIndex='" + fileIndex + '\'' +
                ", mFileName='" + fileName + '\'' +
                ", mFileSize=" + fileSize +
                ", mEmergency_1='" + emergency1 + '\'' +
                ", mEmergency_2='" + emergency2 + '\'' +
                ", mContentInfoURL='" + contentInfoUrl + '\'' +
                ", mDownloadingURL='" + downloadingUrl + '\'' +
                ", mLastModified='" + lastModified + '\'' +
                ", mTotal=" + total +
                ", mRead=" + read +
                ", mPercent=" + percent +
                ", forceState=" + forceState +
                ", mViewFinish=" + viewFinish +
                ", mDownRetry=" + retryCount +
                '}';
    }

    public State state = State.DOWNLOAD_PREPARE;
    public ErrorCode error = ErrorCode.NONE;
    public FileItem fileContent;
    public DownloadTask task = null;

    public String contentType = "";
    public String contentId = "";
    public String contentSeq = "";
    public String folderName = "";
    public String fileIndex = "";
    public String fileName = "";
    public long fileSize = 0;
    public String emergency1 = "";
    public String emergency2 = "";
    public String contentInfoUrl = "";
    public String downloadingUrl = null;
    public String lastModified = null;
    public long total = 0;                // Total number of bytes to download
    public long read = 0;                 // Total bytes downloaded
    public float percent = 0;             // Download percent (read / total)
    private Command forceState = Command.CMD_NONE;
    private File file = null;
    public boolean viewFinish = false;
    public int retryCount = 0;
}
