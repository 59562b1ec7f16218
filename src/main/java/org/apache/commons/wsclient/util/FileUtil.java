/*
 * Singleton for file work under the app's folders and for plain HTTP transfers with
 * HttpURLConnection. Folders come from ComplexRes.context.application, which must be set first.
 * copy is the shared byte pump behind copying, uploading and downloading: it closes the input
 * stream itself, while each caller closes its own output. upload sends the logged-in member's
 * session as a Cookie.
 */
package org.apache.commons.wsclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.Member;

/**
 * @类名：FileUtil
 * @描述：文件读写、上传、下载
 */
public final class FileUtil {

	private static FileUtil bean = new FileUtil();

	private FileUtil() {
	}

	public static FileUtil get() {
		return bean;
	}

	/** 应用的外部文件夹 */
	public String getRoot() {
		// getExternalFilesDir returns null when external storage is unavailable, and getPath then
		// throws NullPointerException.
		return ComplexRes.context.application.getExternalFilesDir(null).getPath();
	}

	/** 应用的私有文件夹，以"/"结尾 */
	public String getContextRoot() {
		return ComplexRes.context.application.getFilesDir().getPath() + "/";
	}

	public void copyFile(InputStream is, String path) throws Exception {
		// createFile makes the parent folders first, so a path in a new folder works;
		// FileOutputStream then truncates any existing file.
		OutputStream os = new FileOutputStream(createFile(path));
		copy(is, os);
		os.close();
	}

	/** is全部写入os，然后关闭is */
	private void copy(InputStream is, OutputStream os) throws Exception {
		byte[] buffer = new byte[8192];
		// read returns -1 only at end of stream; each pass writes just the len bytes actually
		// read, which may be fewer than 8192.
		for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
			os.write(buffer, 0, len);
		}
		is.close();
	}

	/** 建好上级文件夹和文件 */
	public File createFile(String path) throws Exception {
		File file = new File(path);
		// getParentFile is null for a bare name with no folder, and this line then throws;
		// createNewFile returns false without error when the file already exists.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	public void write(String path, String text) throws Exception {
		// Overwrites any existing content; unlike copyFile it creates no missing folders.
		OutputStream os = new FileOutputStream(path);
		os.write(text.getBytes("UTF-8"));
		os.close();
	}

	/**
	 * 读出文本
	 * 
	 * @param startLine
	 *            从第几行开始读（1为全部）
	 * @param isLine
	 *            是否保留换行
	 */
	public String readFile(InputStream is, String encoding, int startLine, boolean isLine) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
		StringBuilder sb = new StringBuilder();
		int number = 0;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// number counts from 1, so startLine 3 skips the first two lines and 0 or 1 keeps them
			// all.
			if (++number >= startLine) {
				// A newline goes between kept lines only when isLine is true, never before the
				// first text; with isLine false, "a" and "b" join as "ab".
				sb.append(sb.length() > 0 && isLine ? "\n" : "").append(line);
			}
		}
		reader.close();
		return sb.toString();
	}

	/** 删除文件，或文件夹和其中的一切 */
	public void deleteFolder(String path) {
		File file = new File(path);
		// listFiles returns null for a plain file or a missing path, so only delete runs; for a
		// folder, children go first, depth first, so the folder is empty when its own delete runs.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			deleteFolder(files[i].getPath());
		}
		file.delete();
	}

	public void serialize(String path, Object object) throws Exception {
		// object and everything it refers to must be Serializable, or writeObject throws
		// NotSerializableException.
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(createFile(path)));
		os.writeObject(object);
		os.close();
	}

	public Object turnSerialize(String path) throws Exception {
		ObjectInputStream is = new ObjectInputStream(new FileInputStream(path));
		try {
			return is.readObject();
		} finally {
			is.close();
		}
	}

	/** 设备号 */
	public String getMobileCode() {
		return Settings.Secure.getString(ComplexRes.context.application.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** cache/image/下的一个新图片路径 */
	public String getImgPath() {
		// A random UUID gives each call a fresh name; only the folders are created, not the file.
		String path = getContextRoot() + "cache/image/" + UUID.randomUUID() + ".png";
		new File(path).getParentFile().mkdirs();
		return path;
	}

	public void saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws Exception {
		OutputStream os = new FileOutputStream(createFile(path));
		// Quality 100 is ignored by lossless formats such as PNG.
		bitmap.compress(format, 100, os);
		os.close();
	}

	/** 选中的图片复制成一个文件 */
	public File getFile(Context context, Uri uri) throws Exception {
		// Every call copies to the same cache/picked file, so each pick overwrites the previous
		// one.
		String path = getContextRoot() + "cache/picked";
		copyFile(context.getContentResolver().openInputStream(uri), path);
		return new File(path);
	}

	/** 以multipart上传文件，返回应答的文本 */
	public String upload(String url, String path) throws Exception {
		// The random boundary marks where the single part starts and where the body ends.
		String boundary = "----" + UUID.randomUUID();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (Member.loginer != null) {
			conn.setRequestProperty("Cookie", Member.loginer.session);
		}
		OutputStream os = conn.getOutputStream();
		// The part header names the form field "file" and sends only the file's own name, without
		// its folders.
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + new File(path).getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		os.write(head.getBytes("UTF-8"));
		copy(new FileInputStream(path), os);
		// The closing boundary ends in two dashes, which closes the multipart body.
		os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		os.close();
		// getInputStream throws IOException on error statuses; startLine 1 with isLine false
		// returns the whole reply with its line breaks dropped.
		String html = readFile(conn.getInputStream(), "UTF-8", 1, false);
		conn.disconnect();
		return html;
	}

	/** 把url的内容存到path */
	public void saveUrlFile(String url, String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// copyFile creates any missing folders and overwrites a file already at path.
		copyFile(conn.getInputStream(), path);
		conn.disconnect();
	}

	/** 下载到getRoot()下的下载文件夹，返回路径 */
	public String download(String url, String fileName) throws Exception {
		// getRoot has no trailing slash, and this line adds no separator around DOWNLOAD_FOLDER or
		// fileName.
		String path = getRoot() + BrowserUtil.DOWNLOAD_FOLDER + fileName;
		saveUrlFile(url, path);
		return path;
	}
}
