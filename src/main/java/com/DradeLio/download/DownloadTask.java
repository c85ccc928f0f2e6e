/*
 * Runs one content download on a background thread: it asks a content server for the real file
 * URL, opens an HTTP connection that can resume a partial temporary file, streams bytes into that
 * file, moves the result to its final place and posts statistics. doInBackground calls
 * requestDownloadUrl, prepareDownload, downloadFile and finishDownload in that order.
 * prepareDownload and downloadFile return early once info.error is no longer NONE, so the first
 * failure stops the work, while finishDownload always runs and closes the stream, file and
 * connection. Progress and outcome go through the shared DownloadInfo, whose pause or cancel
 * command is polled between chunks.
 */
package com.DradeLio.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.DradeLio.WeStoreApp;
import com.DradeLio.download.DownloadInfo.Command;
import com.DradeLio.download.DownloadInfo.ErrorCode;
import com.DradeLio.download.DownloadInfo.State;

import network.HttpRequest;

import http.HttpFetcher;

import util.MediaScanner;

import util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadTask extends AsyncTask<Void, Void, Void> {

	static final String TAG = DownloadTask.class.getName();
	
	/**
	 * Bytes per millisecond of the last completed transfer, set in downloadFile and sent by
	 * sendStatistics.
	 */
	private long speed = 0;
	/**
	 * Length of the temporary file after the read loop, which includes any bytes kept from an
	 * earlier attempt; reset to 0 at the start of each downloadFile.
	 */
	private long downloadedBytes = 0;
	
	/**
	 * Number of bytes already in the temporary file when prepareDownload ran; used both for the
	 * Range header and to exclude resumed bytes from the speed figure.
	 */
	private long startOffset = 0;
	/**
	 * Chunk buffer shared by every read in downloadFile; its 8192 bytes match the
	 * BufferedInputStream size.
	 */
	byte buffer[] = new byte[8192];
	private InputStream inputStream = null;
	private RandomAccessFile outputFile = null;
	private File tmpFile = null;
	private HttpURLConnection connection = null;
	private URL url = null;

	private final DownloadInfo info;
	private final DownloadController.QueueRunnable callback;
	private final File downloadFolder;

	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that builds the
	 * task, and onPostExecute delivers the callback on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set by callers before cancelling; onCancelled reads it once, moves the info back to
	 * DOWNLOAD_PREPARE and clears it again.
	 */
	public boolean restartOnCancel = false;

	public DownloadTask(DownloadController.QueueRunnable callback, DownloadInfo info, File downloadFolder) {
		super();
		this.callback = callback;
		this.info = info;
		this.downloadFolder = downloadFolder;
        // Clears any pause or cancel command left on the shared info, otherwise the read loop
        // would stop on its first chunk.
        info.setForceState(Command.CMD_NONE);
    }
    
    /**
     * Scans a cookie header for the matching name and returns its decoded value, or an empty
     * string when no pair matches.
     */
    private String getUserId(final String cookieStr) {
    	
    	// Each match is one name=value pair, optionally followed by a semicolon and one whitespace
    	// character; for "a=1; u_g_id=%u0041" the second match yields the wanted pair.
    	final Pattern pattern = Pattern.compile("([^=]+)=([^;]*);?\\s?");
    	
    	Log.i(TAG, "LogOperation Cookie read");
    	
    	String userId = "";
    	final Matcher matcher = pattern.matcher(cookieStr);
    	while (matcher.find()) {
    		final String key = matcher.group(1);
    		String value = matcher.group(2);
    		
    		if (key != null && 0 == "u_g_id".compareToIgnoreCase(key)) {
    			
    			// Turns each %u escape into the 0x form that decodeEscapes understands, e.g.
    			// "%u0041" becomes "0x0041" and then "A".
    			if (value != null)
    				value = value.replaceAll("%u", "0x");
    			
    			userId = decodeEscapes(value);
    			
    			break;
    		}
    	}
    	
    	return userId;
    }
    
    /**
     * Sets the content URL state, resolves the real download URL through a server page and stores
     * it in info.downloadingUrl; any failure ends in ERROR_STOP with CONENT_URL_ERROR and leaves
     * the later steps skipping their work.
     */
    private void requestDownloadUrl(final DownloadInfo downloadInfo) {
    	/**
    	 * @title : 컨텐츠 다운로드페이지 요청
    	 * 
    	 * - 선 다운로드정보 초기화 
    	 * 1. 다운로드페이지 요청 실패시 다운로드 실패
    	 * 
    	 * - 다운로드 페이지 없음 
    	 * 1. 주어진 컨텐츠 타입에 따라 다른 주소 요청
    	 *  
    	 *  - 다운로드페이지 응답 파싱
    	 */
	    
    	info.setState(State.CONENT_URL, ErrorCode.NONE);
    	
    	try {
        	String urlString = null;
        	// Server base comes from a system property, with a built-in default when the property
        	// is unset.
        	String contentServer = System.getProperty("filebox.contentServer", "https://m.filebox.example");
    		// An empty emergency1 selects a fixed page by content type; any other value is
    		// URL-decoded and used as the page path under /mobile/. An unknown type with an empty
    		// emergency1 also takes the last branch.
    		if( info.emergency1.equals("") && info.contentType.equalsIgnoreCase("book") ) {
    			urlString = contentServer + "/mobile/content_getDnAddr_cartoon.jsp";
    		} else if( info.emergency1.equals("") && info.contentType.equalsIgnoreCase("music") ) {
    			urlString = contentServer + "/mobile/content_getDnAddr_music.jsp";
    		} else if( info.emergency1.equals("") && info.contentType.equalsIgnoreCase("file") ) {
    			urlString = contentServer + "/mobile/content_getDnAddr_file.jsp";
    		} else {
    			urlString = contentServer + "/mobile/" + URLDecoder.decode(info.emergency1,"UTF-8" );
    		}

			urlString += "?contentID="+info.contentId+"&seq="+ info.contentSeq+"&fileIndex="+info.fileIndex+"&emergency="+info.emergency2;
			// Whole response body is expected to be the download URL; trimming removes surrounding
			// whitespace and line breaks.
			String downloadUrl = HttpFetcher.fetch(urlString);
			if(downloadUrl != null) {
				downloadUrl = downloadUrl.trim();
			}
			
			Log.i(TAG, "DOWNLOAD PAGE CALL : " + urlString);
			Log.i(TAG, "DOWNLOAD URL : " + downloadUrl);
			
			// When the body is null the index is forced to 0 so the substring step is skipped and
			// the null check below reports the error.
			int indexof = downloadUrl != null ? downloadUrl.indexOf("http://") : 0;
			if(indexof > 0) {
				downloadUrl = downloadUrl.substring(indexof);
    		}
    		
    		if( null == downloadUrl) {
    			throw new Exception("content URL NULL error");
    		}
    		    		
    		boolean isUrlCorrect = downloadUrl.startsWith("http://");
    		if( isUrlCorrect ) {
    			info.downloadingUrl = downloadUrl;
    		} else {
    			info.downloadingUrl = null;
    			Log.d("DEVDEBUG", "ERROR_STOP : setdownloadpage");
    			info.setState(State.ERROR_STOP, ErrorCode.CONENT_URL_ERROR);
    		}
    		
		} catch (Exception e) {
			Log.i(TAG, "Connect Exception : " + Log.getStackTraceString(e));
			info.setState(State.ERROR_STOP, ErrorCode.CONENT_URL_ERROR);
		}
    }

	/**
	 * Copies src to dst in 1 KB blocks, creating dst's parent folders first; it returns true
	 * whenever it completes and signals failure only by throwing IOException.
	 */
	public boolean copyFile(final File src, final File dst) throws IOException {
		Log.d("DEVDEBUG", "copy_manual Start");
		
	    InputStream in = new FileInputStream(src);
	    Log.d("DEVDEBUG", "copy_manual make inputstream");
	    try {
	    	if( dst.getParentFile().exists()) {
	    		Log.d("DEVDEBUG", "copy_manual parent exist");
	    	} else {
	    		Log.d("DEVDEBUG", "copy_manual parent not exist");
	    		// A failed mkdirs is only logged; if the folder is still missing, the
	    		// FileOutputStream below throws.
	    		if( !dst.getParentFile().mkdirs()) {
	    			Log.d("DEVDEBUG", "copy_manual parent mkdirs fail");
	    		}
	    	}
	    	
	        OutputStream out = new FileOutputStream(dst);
	        Log.d("DEVDEBUG", "copy_manual make outputputstream");
	        try {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            Log.d("DEVDEBUG", "copy_manual While Start");
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	            Log.d("DEVDEBUG", "copy_manual While End");
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	    
	    Log.d("DEVDEBUG", "copy_manual End");
	    return true;
	}
	
    /**
     * Posts one statistics report for the finished transfer, using the last stored cookie, the
     * device IP, byte count, speed and the server IP; it is called only after the file has been
     * moved into place.
     */
    public void sendStatistics() {
    	
    	/**
    	 * 통계
    	 */
    	final SharedPreferences preferences = WeStoreApp.instance.getSharedPreferences("APPINFO", Context.MODE_PRIVATE);
		String cookie = preferences.getString("LAST_COOKIE", "");
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("code", "WDVER1"); // CODE -> WDVER1 : 고정값
		param.put("type", "WAM"); // TYPE -> WAM : 고정값
		param.put("user_id", getUserId(cookie)); // 사용자 ID
		param.put("address_ip", NetworkUtil.getIpAddress());
		param.put("id", info.contentId);
		param.put("down_size", downloadedBytes+""); // 다운로드 용량(Byte)
		param.put("up_size", "0"); // 업로드 용량(Byte)
		param.put("cpu", "0"); // CPU
		param.put("net", "0"); // NET
		param.put("speed", speed+""); // 속도
		param.put("os_version", Build.VERSION.SDK_INT+""); // Android version
		param.put("sw_name", ""); // Service name
		// URL에서 서버 IP추출
		Pattern pattern = Pattern
				.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
		Matcher matcher = pattern.matcher(info.downloadingUrl);
		String result = "0.0.0.0";
		if (matcher.find()) {
			result = matcher.group();
		}
		param.put("dest_ip", result); // 다운로드 서버의 IP 

		StringBuilder builder = new StringBuilder();
		// HashMap iteration order is not fixed, so the parameters come out in any order, each
		// encoded as EUC-KR and followed by '&', which leaves a trailing '&'.
		for(String key : param.keySet()) {
			try {
				String val = param.get(key);
				if(val == null) continue;
				String value = URLEncoder.encode(val, "euc-kr");
				
				builder.append(key);
				builder.append("=");
				builder.append(value);
				builder.append("&");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// Failures of the request are only printed, so statistics never change the download's
			// outcome.
			HttpRequest req = new HttpRequest(System.getProperty("filebox.statsServer", "http://stats.filebox.example") + "/gi/hello.jsp", "POST", builder.toString());
			req.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    protected Void doInBackground(Void... params) {
    	
		// Retry budget is checked first; when it is used up, the task stops with RETRY_DOWN_ERROR
		// without touching the network.
		try {

			// 재시도 카운트를 체크한다.
			boolean enableRetry = info.incrementRetry();
			if (enableRetry) {
				requestDownloadUrl(info);    		// 컨텐츠 다운로드 URL 요청

				// 다운로드 준비
				prepareDownload();

				// 파일다운로드
				downloadFile();

				// 다운로드 종료후 처리
				finishDownload();

			} else {
				info.setState(State.ERROR_STOP, ErrorCode.RETRY_DOWN_ERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
    }
    
	/**
	 * Marks the download finished only when no error was recorded, then closes the output file,
	 * input stream and connection in that order; each close failure overwrites the state with
	 * ERROR_STOP and its own error code.
	 */
	public void finishDownload() {
		Log.d("DEVDEBUG", "downloadFinish start");
		// The media scan is requested for the target path on every path through this method,
		// including failed runs.
		new MediaScanner(WeStoreApp.instance, info.fileContent.getFile().getAbsoluteFile());
		
		if( info.error == ErrorCode.NONE ) {
			info.setState(State.DOWNLOAD_FINISH, ErrorCode.NONE);
		}
		
		try {
			if( null != outputFile ) { outputFile.close(); }
		} catch (IOException ioe) {
			Log.d("DEVDEBUG", "ERROR_STOP : downloadfinish ioexception : " + ioe.getMessage());
			info.setState(State.ERROR_STOP, ErrorCode.OUTPUTFILE_CLOSE_ERROR);
		}
		
		try {
			if( null != inputStream ) { inputStream.close();  }
		} catch (IOException ioe) {
			Log.d("DEVDEBUG", "ERROR_STOP : downloadfinish inputstream ioexception : " + ioe.getMessage());
			info.setState(State.ERROR_STOP, ErrorCode.INPUTFILE_CLOSE_ERROR);
		}
		
		try {
			if( null != connection ) {
				connection.disconnect();
			}
		} catch( Exception e) {
			Log.d("DEVDEBUG", "ERROR_STOP : downloadfinish connection exception : " + e.getMessage());
			info.setState(State.ERROR_STOP, ErrorCode.CONNECTION_DISCONNECT_ERROR);
		}
	}
	
	/**
	 * Opens the connection and the temporary output file, resuming from the bytes already on disk
	 * when the info already has a file.
	 */
	public void prepareDownload() {
		
		if( ErrorCode.NONE != info.error ) {
			return;
		}

		info.setState(State.DOWNLOAD_PREPARE, ErrorCode.NONE);
		
		try {
			url = new URL(info.downloadingUrl);
		} catch (MalformedURLException e) {
			Log.d("DEVDEBUG", "ERROR_STOP : downloadPrepare Exception : " + e.getMessage());
			info.setState(State.ERROR_STOP, ErrorCode.DOWNLOAD_PREPARE_ERROR);
		}
		
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(30000 /* milliseconds */);
		} catch( IOException ioe) {
			Log.d("DEVDEBUG", "ERROR_STOP : downloadPrepare IOexception");
			info.setState(State.ERROR_STOP, ErrorCode.OPEN_CONNECTION_ERROR);
		}

		// A non-null file means an earlier attempt existed, so the temporary file's current length
		// decides where the transfer resumes.
		tmpFile = info.getFile();

		Log.i(TAG, "Download Folder : " + downloadFolder);
		if (tmpFile != null) {
			File tmpFileCheck = new File(downloadFolder, "Filebox"+info.contentId+"_down.tmp");
			Log.d("DEVDEBUG", "TMP FILE CREATE : "+downloadFolder+"Filebox"+info.contentId+"_down.tmp");
			// 임시파일 이어받기
			startOffset = tmpFileCheck.length();
			
			// An empty temporary file resets progress and sends no Range; otherwise 5000 existing
			// bytes produce "bytes=5000-", asking the server for byte 5000 onward.
			if (startOffset <= 0) {
				info.resetProgress();
			} else {
				String value = "bytes=" + startOffset + "-";
				// Request headers can only be set before connect() below; HttpURLConnection
				// rejects them once connected.
				connection.setRequestProperty("Range", value);
			}
		} else {
			tmpFile = new File(downloadFolder, "Filebox"+info.contentId+"_down.tmp");
			Log.d("DEVDEBUG", "TMP FILE SET : "+downloadFolder+"/Filebox"+info.contentId+"_down.tmp");
			info.setFile(tmpFile);
		}
		try {
			// Replaces the 30 second read timeout set when the connection was opened.
			connection.setReadTimeout(60000 /* milliseconds */);
			connection.connect();
		} catch( IOException ioe) {
			Log.d("DEVDEBUG", "ERROR_STOP : Connection Fail " + ioe.getMessage());
			info.setState(State.ERROR_STOP, ErrorCode.OPEN_CONNECTION_ERROR);
		}
		
		try {
			// The "rw" mode creates the file when it is missing; seeking to its length makes every
			// write append after the resumed bytes.
			outputFile = new RandomAccessFile(tmpFile.getAbsolutePath(), "rw");
			outputFile.seek(outputFile.length());
		} catch( FileNotFoundException fne) {
			Log.d("DEVDEBUG", "ERROR_STOP : filenotfound exception : " + fne.getMessage());
			info.setState(State.ERROR_STOP, ErrorCode.OUTPUTFILE_CREATE_ERROR);
		} catch( IllegalArgumentException iae) {
			Log.d("DEVDEBUG", "ERROR_STOP : IllegalArgumentException : "+iae.getMessage());
			info.setState(State.ERROR_STOP, ErrorCode.OUTPUTFILE_NOT_CLOSE_CERROR);
		} catch( IOException ioe) {
			Log.d("DEVDEBUG", "ERROR_STOP : IOException : " + ioe.getMessage());
			info.setState(State.ERROR_STOP, ErrorCode.OUTPUTFILE_CANT_SEEK_CERROR);
		}
	}
	
	/**
	 * Streams the response into the temporary file, then moves the finished file to its target
	 * with several fallbacks, and sets the info state for finish, pause or error.
	 */
	public void downloadFile() {
		Log.d("DEVDEBUG", "downloading start");
		downloadedBytes = 0;
		if( ErrorCode.NONE != info.error ) {
			return;
		}

		// Four paths are derived: for a target /sd/Books/vol1/a.zip and a temporary file
		// /cache/x_down.tmp, tmpFolder is /cache/vol1, tmpFile2 is /cache/vol1/a.zip and spareFile
		// is /sd/Books/a.zip.
		File newFile = this.info.fileContent.getFile().getAbsoluteFile();
		String newFileName = newFile.getName();
		String newFolderName = newFile.getParentFile().getName();
		File tmpFolder = new File(tmpFile.getParentFile(), newFolderName);
		
		File tmpFile2 = new File(tmpFolder, newFileName);
		File newFolder = newFile.getParentFile();
		File spareFile = new File(newFolder.getParentFile(), newFileName);
		
		// Clears leftovers from an earlier run: the staging folder with its files, an old target
		// and an old spare copy, before the staging folder is created again.
		if( tmpFolder.exists() ) {
			// 지금 폴더에 있는 파일 전부 삭제!
			for(File f : tmpFolder.listFiles()) {
				f.delete();
			}
			
			Log.d("DEVDEBUG", "BEFORE DOWNLOAD : tmpFolder already exist, delete : "+tmpFolder.getAbsolutePath()+"/"+tmpFolder.delete());
		} else {
			Log.d("DEVDEBUG", "BEFORE DOWNLOAD : tmpFolder not exist");
		}
		
		if( newFile.exists() ) {
			Log.d("DEVDEBUG", "BEFORE DOWNLOAD : newFile already exist, delete : "+newFile.getAbsolutePath()+"/"+newFile.delete());
		} else {
			Log.d("DEVDEBUG", "BEFORE DOWNLOAD : newFile not exist");
		}
		
		if( spareFile.exists() ) {
			Log.d("DEVDEBUG", "BEFORE DOWNLOAD : spareFile already exist, delete : "+spareFile.getAbsolutePath()+"/"+spareFile.delete());
		} else {
			Log.d("DEVDEBUG", "BEFORE DOWNLOAD : spareFile not exist");
		}

		if( tmpFolder.mkdir() ) {
			Log.d("DEVDEBUG", "BEFORE DOWNLOAD : tmpFolder mkdir ok : " + tmpFolder.getAbsolutePath() );
		} else {
			Log.d("DEVDEBUG", "BEFORE DOWNLOAD : tmpFolder mkdir fail : " + tmpFolder.getAbsolutePath() );
		}
		
		// Loop below runs only while the state stays DOWNLOADING, so a state change made elsewhere
		// also ends the transfer.
		info.setState(State.DOWNLOADING, ErrorCode.NONE);

		try {
			inputStream = new BufferedInputStream(connection.getInputStream(), 8192);

			int read = 0;
			Log.i(TAG, "FILE SIZE : " + info.total );
			Log.i(TAG, "FILE SIZE : " + connection.getContentLength() );
			// When the size is still unknown, the content length is used; a result of -1 falls
			// back to reading the Content-Length header directly, and a missing header leaves -1.
			if( info.total <= 0 ) {
				info.total = connection.getContentLength();
				
				if(info.total == -1)
				{
					String value = null;
					Map<String, List<String>> map = connection.getHeaderFields();
					List<String> list = map.get("Content-Length");
					if( null != list && list.size() > 0) {
						value = list.get(0);
					}
					
					if( null != value && value.length() > 0 ) {
						info.total = Long.parseLong(value);
						Log.i(TAG, "HEADER PARSING FILE SIZE : " + info.total);
					}
				}
				
			}
			Log.i(TAG, "FILE SIZE : " + info.total );
			
			read = inputStream.read(buffer);

			long startTime = new Date().getTime();
			long chunkCount = 0;
			// Each pass checks for a size header, then for cancel and pause commands, before
			// writing the chunk that was already read.
			while (read != -1 && info.state == State.DOWNLOADING) {
				
				if( info.total <= 0 && null != connection.getHeaderField("Content-Length") ) {
					info.total = Long.parseLong( connection.getHeaderField("Content-Length"));
					Log.i("DEVDEBUG", "HEADER new LENGTH : " + info.total);
				}				

				// A chunk read when a command arrives is not written; on resume, startOffset comes
				// from the file length, so nothing on disk is counted twice.
				if (info.getForceState() == Command.CMD_CANCEL) {
					info.setState(State.ERROR_STOP, ErrorCode.DOWNLOADING_EROR);
					break;
				}

				if (info.getForceState() == Command.CMD_PAUSE) {
					info.setState(State.DOWNLOAD_PAUSE, ErrorCode.DOWNLOADING_EROR);
					break;
				}

				try {
					outputFile.write(buffer, 0, read);
				} catch (IOException ioe) {
					Log.d("DEVDEBUG", "ERROR_STOP : Downloading IOEXception : " + ioe.getMessage());
					info.setState(State.ERROR_STOP, ErrorCode.DOWNLOADING_EROR);
					break;
				}

				info.addProgress(read);
				read = inputStream.read(buffer);
				
				// Pauses 10 ms on chunks 0, 100, 200 and so on, which is about once every 819,200
				// bytes with the 8192 byte buffer.
				if( chunkCount % 100 == 0) {	
					Thread.sleep(10);
				}				
				++chunkCount;
			}
			
			// Taken from the file rather than from this run's reads, so resumed bytes are
			// included.
			downloadedBytes = outputFile.length();
			
			// 다운로드 정상완료 되었으면
			completed:
			if ( (info.getForceState() == Command.CMD_NONE) && (info.state == State.DOWNLOADING)) {
				long endTime = new Date().getTime();
				long totalTime = endTime - startTime;
				// Speed counts only this run's bytes per millisecond, e.g. total 10,000,000 with
				// startOffset 0 over 5000 ms gives 2000; Math.max keeps a 0 ms run from dividing
				// by zero.
				speed = (info.total - startOffset) / Math.max(totalTime, 1);
				Log.d("DEVDEBUG", "Folder name : "+newFolderName+" / File name : "+newFileName);
				Log.d("DEVDEBUG", "tmp Folder : "+tmpFolder.getAbsolutePath()+" /  tmp File : "+tmpFile2.getAbsolutePath());
				Log.d("DEVDEBUG", "new Folder : "+newFolder.getAbsolutePath()+" /  new File : "+newFile.getAbsolutePath());
				Log.d("DEVDEBUG", "Spare File : "+spareFile.getAbsolutePath());
				
				// With the target folder present, the temporary file is renamed straight onto the
				// target; if that fails, the file goes to spareFile by rename and then by copy.
				if( newFolder.exists() ) {
					Log.d("DEVDEBUG", "STEP1 : new folder already exist");
					if( tmpFile.renameTo(newFile)) {
						Log.d("DEVDEBUG", "STEP2 : rename end");
					} else {
						Log.d("DEVDEBUG", "STEP2 : rename error");
						
						if( spareFile.getParentFile().mkdirs() ) {
							Log.d("DEVDEBUG", "STEP2-1 : spare getparentpath mkdir");
						}
						
						if( tmpFile.renameTo(spareFile) ) {
							Log.d("DEVDEBUG", "STEP3 : tmpFile -> spare rename end");
						} else {
							Log.d("DEVDEBUG", "STEP3 : tmpFile -> spare rename error");
							
							if( copyFile(tmpFile, spareFile) && spareFile.exists() ) {
								Log.d("DEVDEBUG", "STEP4 : tmpFile -> spare manual ok");
							} else {
								Log.d("DEVDEBUG", "STEP4 : tmpFile -> spare manual fail");
								
								// Neither rename nor copy worked, so the download is paused
								// through the manager and no statistics are sent.
								info.setState(State.DOWNLOAD_PAUSE, ErrorCode.DOWNLOADING_EROR);
								WeStoreApp.mDownloadBinder.getDownloadManager().pauseDownload(info);
								break completed;
							}
						}
					}
				} else {
					Log.d("DEVDEBUG", "STEP1 : new folder not exist");
					// With the target folder missing, the file is first moved into the staging
					// folder and the whole folder is then renamed to the target folder, whose
					// parent is created first.
					if( tmpFolder.exists() || tmpFolder.mkdir() ) {
						Log.d("DEVDEBUG", "STEP2 : tmpFolder mkdir success");
						if( tmpFile.renameTo(tmpFile2) ) {
							Log.d("DEVDEBUG", "STEP3 : tmp File rename to tmp Folder ok");
							if( newFolder.getParentFile().mkdirs() ) {
								Log.d("DEVDEBUG", "STEP3-1 : newFolder getparentpath mkdir");
							}
							if( tmpFolder.renameTo(newFolder) ) {
								Log.d("DEVDEBUG", "STEP4 : tmp Folder rename to new Folder end");
							} else {
								Log.d("DEVDEBUG", "STEP4 : tmp Folder rename to new Folder error");
								
								if( newFolder.exists() ) {
									Log.d("DEVDEBUG", "STEP4-1 : new Folder already exist error");
								}
																
								if( spareFile.getParentFile().mkdirs() ) {
									Log.d("DEVDEBUG", "STEP4-2 : spare getparentpath mkdir");
								}
								
								if( tmpFile2.renameTo(spareFile) ) {
									Log.d("DEVDEBUG", "STEP5 : tmpFolderFile -> spare rename end");
								} else {
									Log.d("DEVDEBUG", "STEP5 : tmpFolderFile -> spare rename error");
									
									if( spareFile.exists() ) {
										Log.d("DEVDEBUG", "STEP5-1 : new Folder already exist error");
									}
																
									if( tmpFile2.exists() ) {
										Log.d("DEVDEBUG", "STEP5-2 : tmpFolderFile exist");
									}									
								
									if( copyFile(tmpFile2, spareFile) && spareFile.exists() ) {
										Log.d("DEVDEBUG", "STEP4 : tmpFile -> spare manual ok");
									} else {
										Log.d("DEVDEBUG", "STEP4 : tmpFile -> spare manual fail");										
										// 리네임도 복사도 안될경우
										info.setState(State.DOWNLOAD_PAUSE, ErrorCode.DOWNLOADING_EROR);
										WeStoreApp.mDownloadBinder.getDownloadManager().pauseDownload(info);
										break completed;
									}
								}
							}
						} else {
							Log.d("DEVDEBUG", "STEP3 : tmp File rename to tmp Folder error");
							if( spareFile.getParentFile().mkdirs() ) {
								Log.d("DEVDEBUG", "STEP3-1 : spare getparentpath mkdir");
							}
							
							if( tmpFile.renameTo(spareFile) ) {
								Log.d("DEVDEBUG", "STEP5 : tmpFile -> spare rename end");
							} else {
								Log.d("DEVDEBUG", "STEP4 : tmpFile -> spare rename error");
								
								if( spareFile.exists() ) {
									Log.d("DEVDEBUG", "STEP4-1 : new Folder already exist error");
								}
															
								if( tmpFile2.exists() ) {
									Log.d("DEVDEBUG", "STEP4-2 : tmpFolderFile exist");
								}									
							
								if( copyFile(tmpFile, spareFile) && spareFile.exists() ) {
									Log.d("DEVDEBUG", "STEP5 : tmpFile -> spare manual ok");
								} else {
									Log.d("DEVDEBUG", "STEP5 : tmpFile -> spare manual fail");									// 리네임도 복사도 안될경우
									
									info.setState(State.DOWNLOAD_PAUSE, ErrorCode.DOWNLOADING_EROR);
									WeStoreApp.mDownloadBinder.getDownloadManager().pauseDownload(info);
									break completed;
								}
							}
						}
					} else {
						// When the staging folder cannot be made, the target folder itself is
						// created and the file is renamed or copied into it; if even that fails,
						// spareFile is tried.
						Log.d("DEVDEBUG", "STEP2 : tmpFolder mkdir fail, try newFolder");
						
						if( newFolder.exists() || newFolder.mkdir() ) {
							Log.d("DEVDEBUG", "STEP3 : newFolder mkdir success");
							if( tmpFile.renameTo(newFile) ) {
								Log.d("DEVDEBUG", "STEP4 : new File rename end");
							} else {
								Log.d("DEVDEBUG", "STEP4 : new File rename error");
						
								if( copyFile(tmpFile, newFile) && newFile.exists() ) {
									Log.d("DEVDEBUG", "STEP5 : tmpFile -> spare manual ok");
								} else {
									Log.d("DEVDEBUG", "STEP5 : tmpFile -> spare manual fail");
									// 리네임도 복사도 안될경우
									
									info.setState(State.DOWNLOAD_PAUSE, ErrorCode.DOWNLOADING_EROR);
									WeStoreApp.mDownloadBinder.getDownloadManager().pauseDownload(info);
									break completed;
								}
							}
						} else {
							Log.d("DEVDEBUG", "STEP3 : newFolder mkdir fail, try spare file");
							
							if( spareFile.getParentFile().mkdirs() ) {
								Log.d("DEVDEBUG", "STEP3-1 : spare getparentpath mkdir");
							}
							
							if( tmpFile.renameTo(spareFile) ) {
								Log.d("DEVDEBUG", "STEP4 : spare rename end");
							} else {
								Log.d("DEVDEBUG", "STEP4 : spare rename error");
								
								if( spareFile.exists() ) {
									Log.d("DEVDEBUG", "STEP4-3 : new Folder already exist error");
								}
															
								if( tmpFile2.exists() ) {
									Log.d("DEVDEBUG", "STEP4-4 : tmpFolderFile exist");
								}									
								
								if( copyFile(tmpFile, spareFile) && spareFile.exists() ) {
									Log.d("DEVDEBUG", "STEP4 : tmpFile -> spare manual ok");
								} else {
									Log.d("DEVDEBUG", "STEP4 : tmpFile -> spare manual fail");
									// 리네임도 복사도 안될경우
									
									info.setState(State.DOWNLOAD_PAUSE, ErrorCode.DOWNLOADING_EROR);
									WeStoreApp.mDownloadBinder.getDownloadManager().pauseDownload(info);
									break completed;
								}
							}
						}
					}
				}
				sendStatistics();			
			}
			

		} catch (IOException ioe) {			
			Log.d("DEVDEBUG", "catch exception1 : " + ioe);
			info.setState(State.DOWNLOAD_PAUSE, ErrorCode.DOWNLOADING_EROR);
			WeStoreApp.mDownloadBinder.getDownloadManager().pauseDownload(info);
			callback.stop();
		} catch (IndexOutOfBoundsException ioobe) {
			Log.d("DEVDEBUG", "catch exception2 : " + ioobe);
			info.setState(State.DOWNLOAD_PAUSE, ErrorCode.DOWNLOADING_EROR);
			callback.stop();
		} catch (Exception e) {
			Log.d("DEVDEBUG", "ERROR_STOP : downloading etc exception : " + e.getMessage());
			Log.d("DEVDEBUG", "ERROR_STOP : "+info.state+"/"+info.getForceState());
			
			if (info.getForceState() == Command.CMD_PAUSE) {
				Log.d("DEVDEBUG", "Exception : downloading pause");
				info.setState(State.DOWNLOAD_PAUSE, ErrorCode.DOWNLOADING_EROR);
			} else {
				info.setState(State.ERROR_STOP, ErrorCode.DOWNLOADING_EROR);
			}
			if( !isCancelled() ) { callback.stop(); }
		}
		
		// A cancelled download removes its temporary file; if the delete fails now, removal is
		// deferred to JVM exit.
		if( info.state == State.ERROR_STOP && info.getForceState() == Command.CMD_CANCEL ) {
			if(!  tmpFile.delete() ) {
				tmpFile.deleteOnExit();
			}
		}

	}

	/**
	 * Replaces each "0x" plus 2 or 4 hex digits with that code point, e.g. "0x41" gives "A";
	 * matching is greedy, so "0x4142" becomes the single character U+4142 rather than two
	 * characters.
	 */
	public String decodeEscapes(String value) {

		final Pattern unicode = Pattern
				.compile("(0x([a-fA-F0-9]{2}([a-fA-F0-9]{2})?))");
		final Matcher m = unicode.matcher(value);
		final StringBuffer unicodeChar = new StringBuffer();

		while (m.find()) {
			final Integer code = Integer.decode("0x" + m.group(2));
			m.appendReplacement(unicodeChar, new String(Character.toChars(code)));
		}
		m.appendTail(unicodeChar);
		return unicodeChar.toString();
	}

	/**
	 * Runs on the task's UI thread after a normal finish and queues the controller callback
	 * through the handler; a cancelled task ends in onCancelled instead, so the callback is not
	 * posted.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		handler.post(callback);
	}

	@Override
	protected void onCancelled() {
		finishDownload();
		if (tmpFile != null && info.getForceState() == Command.CMD_CANCEL)
			tmpFile.delete();
		
		if(restartOnCancel) {
			info.state = State.DOWNLOAD_PREPARE;
			restartOnCancel = false;
		}
		
		super.onCancelled();
	}

}
