/*
 * Sends HTTP requests and downloads or uploads files for the app, returning response bodies as
 * UTF-8 strings. The form and byte submit overloads all funnel into submitPostDataByte, which uses
 * HttpURLConnection. The encrypted-form path uses an Apache DefaultHttpClient built by
 * getHttpClient and getHttpPost. downLoadFile reports its progress and outcome to an Android
 * Handler, downLoadImg caches a bitmap on disk, and upLoadFile hand-builds a multipart body, with
 * writeValue producing its text parts. Failures are mostly caught and turned into an empty string,
 * a null result or a Handler code, so callers must check for those rather than for exceptions.
 */
package com.torsavio.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

@SuppressLint("NewApi")
public class MNetWorkUtil {
    /**
     * Selects the request method for submitPostDataByte; any value other than MEHOD_POST is sent
     * as GET.
     */
    public static final int MEHOD_POST = 0;// post 方式提交数据;
    public static final int MEHOD_GET = 1;// get 方式提交数据;

    /**
     * Lazily created on the first getInstant call and shared by every later caller.
     */
    private static MNetWorkUtil netWorkUtil;

    public static MNetWorkUtil getInstant() {
        if (netWorkUtil == null) {
            netWorkUtil = new MNetWorkUtil();
        }
        return netWorkUtil;
    }

    /**
     * 向服务器提交byte
     *
     * @param path                请求的web地址不需要加参数
     * @param data                请求的数据
     * @param contentType         请求的头文件中包含的格式信息
     * @param Cookie              HTTP-COOKIE 请求格式
     * @param urlConnectionMethod post 和get 方法
     * @return
     */
    protected String submitPostData(final String path, final byte[] data, final String contentType, final String Cookie, final int urlConnectionMethod) {
        //提交方法
        return submitPostDataByte(path, data, contentType, Cookie, urlConnectionMethod);
    }

    /**
     * 向服务器提交数据
     *
     * @param path                请求的web地址不需要加参数
     * @param data                请求的数据
     * @param contentType         请求的头文件中包含的格式信息
     * @param Cookie              HTTP-COOKIE 请求格式
     * @param urlConnectionMethod post 和get 方法
     * @return
     */
    protected String submitPostData(final String path, final String data, final String contentType, final String Cookie, final int urlConnectionMethod) {
        // getBytes() without a charset encodes with the platform default charset.
        byte[] datas = data.getBytes();
        //提交方法
        return submitPostDataByte(path, datas, contentType, Cookie, urlConnectionMethod);
    }

    /**
     * 以表单格式 POST 提交数据
     */
    protected String submitPostData(final String path, final String data) {
        // Uses the form content type, an empty cookie (so no Cookie header is added) and POST.
        return submitPostData(path, data, "application/x-www-form-urlencoded", "", MNetWorkUtil.MEHOD_POST);
    }

    /**
     * 向服务器提交Byte数据
     *
     * @param path
     * @param datas
     * @param contentType
     * @param urlConnectionMethod
     * @return
     */
    private String submitPostDataByte(final String path, final byte[] datas, final String contentType, final String Cookie, final int urlConnectionMethod) {
        // Stays "" when the status is not 200 or when an IOException is caught, so "" means both
        // failure and an empty body.
        String result = "";
        HttpURLConnection urlConnection = null;
        OutputStream os = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(path);// 初始化server地址
            urlConnection = (HttpURLConnection) url.openConnection();
            //设置超时
            urlConnection.setConnectTimeout(3000);
            // Only POST turns on the output stream and disables caching; GET leaves both at their
            // defaults.
            if (urlConnectionMethod == MNetWorkUtil.MEHOD_POST) {// post
                urlConnection.setDoOutput(true);// 保留发送的数据,默认为false
                urlConnection.setUseCaches(false);// Post请求不能使用缓冲
            }
            urlConnection.setDoInput(true);

            String requestMethodStr = urlConnectionMethod == MNetWorkUtil.MEHOD_POST ? "POST" : "GET";
            urlConnection.setRequestMethod(requestMethodStr);
            // Cookie
            if (Cookie != null && !Cookie.equals("")) {
                urlConnection.setRequestProperty("Cookie", Cookie);
            }
            // Content-Type
            urlConnection.setRequestProperty("Content-Type", contentType);
            // An empty POST body gets no explicit Content-Length header.
            if (urlConnectionMethod == MNetWorkUtil.MEHOD_POST && datas.length > 0) {
                // 设置长度
                urlConnection.setRequestProperty("Content-Length", String.valueOf(datas.length));
            }

            // Redirects are not followed, so a 3xx reply fails the 200 check below and yields "".
            urlConnection.setInstanceFollowRedirects(false);

            // All request properties must be set before this point, because they can no longer be
            // changed once connected.
            urlConnection.connect();

            // 发送数据
            if (urlConnectionMethod == MNetWorkUtil.MEHOD_POST) {
                // A request body, and so Content-Length, is sent only for POST.
                os = urlConnection.getOutputStream();
                os.write(datas);
            }

            // 得到服务器返回的数据
            if (urlConnection.getResponseCode() == 200) {
                // Reached only for status 200; any other status leaves result as "".
                inputStream = urlConnection.getInputStream();
                //处理gzip解压缩
                String encoding = urlConnection.getContentEncoding();
                // Decompresses only when the server declares gzip in Content-Encoding; otherwise
                // the raw stream is read.
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
                }

                // The body is decoded as UTF-8 by dealResponseResult; its rethrown IOException
                // lands in the catch below.
                result = dealResponseResult(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the output stream, then the input stream, then disconnects; any exception
            // while closing is swallowed so the result is still returned.
            try {
                if (os != null) {
                    os.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * 向服务器请求数据
     *
     * @param path   提交数据的网页
     * @param values 需要提交的数据 ,无需进行urlEncode转码处理.
     */
    protected String submitPostData(final String path, final HashMap<String, String> values) {
        // The map is URL-encoded into a form string and then POSTed with the form content type.
        return submitPostData(path, getRequestData(values, "UTF-8"));
    }

    //处理返回的json数据;
    public String dealResponseResult(InputStream inputStream) throws IOException {
        // Buffers the whole body in memory in 1 KB reads until end of stream, then decodes it as
        // UTF-8.
        String resultData = null;      //存储处理结果
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so the caller's catch decides the result; nothing partial is returned.
            throw e;
        }
        resultData = new String(byteArrayOutputStream.toByteArray(), "utf-8");
        return resultData;
    }

    /**
     * 处理从服务器返回的解压的数据;
     *
     * @param response
     * @return
     */
    private String getStringByResponseForZip(HttpResponse response) {
        // Detects gzip from the body's first two bytes instead of from a header, then decodes the
        // text as UTF-8.
        String result = "";
        byte[] buffer2 = new byte[2];
        InputStream in;
        try {
            in = response.getEntity().getContent();
            BufferedInputStream bis = new BufferedInputStream(in);
            // mark and reset let the two sniffed bytes be read again, so the gzip or plain reader
            // still sees the whole body.
            bis.mark(2);
            int readCount = bis.read(buffer2);
            bis.reset();
            // On an empty body readCount is -1 and the buffer stays zero, so the check below fails
            // and the plain stream is used.
            int headerData = getShort(buffer2);
            // gzip 魔数 0x1f8b
            if (readCount != -1 && headerData == 8075) {
                in = new GZIPInputStream(bis);
            } else {
                in = bis;
            }
            InputStreamReader isr = new InputStreamReader(in, "utf-8");
            // Text is read 100 chars at a time until read returns -1.
            char[] cbuf = new char[100]; // 这里可以一直读取，
            StringBuffer sb = new StringBuffer();
            int l = 0;
            while ((l = isr.read(cbuf)) > 0) {
                sb.append(cbuf, 0, l);
            }
            // result is set only after a full read, so any exception leaves it as "".
            result = sb.toString();
            bis.close();
            isr.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 将前两个字节按大端顺序组合成一个整数.
     *
     * @param arrayOfByte
     * @return
     */
    private int getShort(byte[] arrayOfByte) {
        // Only the second byte is masked, to stop sign extension. For 0x1f, 0x8b this gives 31 <<
        // 8 = 7936, and 7936 | 139 = 8075.
        return arrayOfByte[0] << 8 | 0xFF & arrayOfByte[1];
    }

    /**
     * Builds "key=value&key=value" in map iteration order. Values are URL-encoded with the given
     * charset and keys are appended as they are, so {a: "x y"} gives "a=x+y".
     */
    private String getRequestData(Map<String, String> params, String encode) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), encode)).append("&");
            }
            // Removes the trailing "&". On an empty map, deleteCharAt(-1) throws, which is caught
            // here, and "" is returned. A null value is sent as empty.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String str = "";
        try {
            str = stringBuffer.toString();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * A new client is built on each call, with 30-second connect and socket timeouts and UTF-8 as
     * the content charset.
     */
    private DefaultHttpClient getHttpClient() {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
        httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        return httpclient;
    }

    /**
     * Advertises gzip support, so replies may come back compressed; submitPostDataWithRsa checks
     * Content-Encoding for that.
     */
    private HttpPost getHttpPost(String path) {
        HttpPost httpost = new HttpPost(path);
        httpost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
        httpost.setHeader("Connection", "Keep-Alive");
        httpost.addHeader("Accept-Encoding", "gzip");
        return httpost;
    }

    /**
     * 向服务器请求 数据加密处理
     *
     * @param path        提交数据的网页
     * @param values      需要提交的数据 ,需要进行urlEncode转码处理.
     * @param K           服务器公钥
     * @param encryptName 请求加密传递的字段名称
     */
    protected String submitPostDataWithRsa(final String path, final String values, String K, String encryptName) {
        // The string's bytes (default charset) go with K to MRSAUtils.encryptByPublicKey, the
        // result is Base64-encoded by MBase64Utils, and it is sent as the single form field
        // encryptName.
        try {
            DefaultHttpClient httpclient = getHttpClient();
            HttpPost httpost = getHttpPost(path);

            // With null or empty values no entity is set, and the POST is still sent without a
            // body.
            if (values != null && !values.equals("")) {
                byte[] plain = values.getBytes();
                byte[] encrypted = MRSAUtils.encryptByPublicKey(plain, K);
                String encoded = MBase64Utils.encode(encrypted);
                BasicNameValuePair busnessPair = new BasicNameValuePair(encryptName, encoded);

                List<NameValuePair> listParams = new ArrayList<NameValuePair>();
                listParams.add(busnessPair);

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(listParams, "UTF-8");
                httpost.setEntity(entity);
            }

            // 响应实体
            HttpResponse response = httpclient.execute(httpost);
            // A non-200 status or any exception falls through to the final return "".
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                //处理gzip解压缩
                Header encode = response.getFirstHeader("Content-Encoding");
                if (encode != null && encode.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
                }
                String result = dealResponseResult(inputStream);
                inputStream.close();
                // The connection manager is shut down after the body has been fully read.
                httpclient.getConnectionManager().shutdown();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 向服务器请求 数据加密处理
     *
     * @param values      需要提交的数据 ,不需要进行urlEncode转码处理.
     * @param K           服务器公钥
     * @param encryptName 请求加密传递的字段名称
     */
    protected String submitPostDataWithRsa(final String path, final Map<String, String> values, String K, String encryptName) {
        // A null or empty map returns "" without sending any request.
        String result = "";
        if (values != null && !values.isEmpty()) {
            result = submitPostDataWithRsa(path, getRequestData(values, "UTF-8"), K, encryptName);
        }
        return result;
    }

    /**
     * 下载文件,并校验已有文件的完整性
     *
     * @param url
     * @param mHandler
     * @param filePath
     * @param md5
     */

    public void downLoadFile(String url, Handler mHandler, String filePath, String md5) {
        // Outcomes reach mHandler as what codes: 200 with the File in obj on success or a matching
        // md5, -1 when the size exceeds MUtil.getSDAvailaleSize(), -3 for a zero length and -2 for
        // any exception. Progress messages carry arg1 = 1 and the percentage in what. A null md5
        // throws at the first equals and is reported as -2.
        FileOutputStream out = null;
        InputStream is = null;
        try {
            File file = new File(filePath);
            HttpGet get = new HttpGet(url);
            // Only an empty md5 keeps an existing file (see below), so only then is just the rest
            // of it asked for; the length below is then that of the rest.
            if (md5.equals("")) {
                // Asks for the bytes from the current file length onward. A missing file has
                // length 0, so the whole resource is requested.
                Header range = new BasicHeader("Range", "bytes=" + file.length() + "-");
                get.addHeader(range);
            }
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            // The entity's length, which is negative when the server does not state one.
            float allSize = response.getEntity().getContentLength();
            // With a non-empty md5 an existing file is checked. A match reports success without
            // reading the body; a mismatch deletes the file, and since no Range was sent the full
            // body is then written.
            if (file.exists() && !md5.equals("")) {
                String fileMD5 = MUtil.getFileMD5String(file);
                if (fileMD5.equals(md5)) {
                    Message msg = mHandler.obtainMessage(200);
                    msg.obj = file;
                    msg.sendToTarget();
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                } else {
                    file.delete();
                }
            }
            if (allSize > MUtil.getSDAvailaleSize()) {
                mHandler.sendEmptyMessage(-1);
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            // A zero length is reported as -3 and nothing is written.
            if (allSize == 0) {
                mHandler.sendEmptyMessage(-3);
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            // One hundredth of the total (the rest plus what the file holds), so handleLen / onePercent is
            // a percentage. For allSize 2048 and no file, onePercent is 20.48, and after 1024 bytes the
            // result is 50.
            float onePercent = (allSize + file.length()) / 100;
            // Starts at -1 so the first chunk always sends a progress message.
            int persent = -1;
            is = response.getEntity().getContent();
            // Append mode keeps the bytes already on disk, so a resumed range continues the file.
            out = new FileOutputStream(file, true);
            byte[] buffer = new byte[1024];
            int len = 0;
            long handleLen = file.length();
            while ((len = is.read(buffer)) != -1) {
                // The percentage counts bytes handled before this chunk, and a message goes out
                // only when the rounded value changes.
                int p = Math.round(handleLen / onePercent);
                if (p != persent) {
                    persent = p;
                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = 1;
                    msg.what = persent;
                    msg.sendToTarget();
                }
                handleLen += len;
                out.write(buffer, 0, len);
                out.flush();
            }
            // Sent after the stream is exhausted; obj is the File, as in the md5-match case.
            Message msg = mHandler.obtainMessage(200);
            msg.obj = file;
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(-2);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns a bitmap for url, reusing filePath as a cache. A file under 2048 bytes (including a
     * missing file, length 0) is deleted first, and a remaining file counts as complete only if
     * its length equals the response length.
     */
    public Bitmap downLoadImg(String url, String filePath) {
        InputStream is = null;
        FileOutputStream out = null;
        try {
            File file = new File(filePath);
            if (file.length() < 2048) {
                file.delete();
            }
            HttpGet get = new HttpGet(url);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            float allSize = response.getEntity().getContentLength();
            if (file.exists()) {
                if (file.length() == allSize) {
                    // Aborting the request skips reading the body when the cached file already
                    // matches.
                    get.abort();
                    return BitmapFactory.decodeFile(file.getPath());
                } else {
                    file.delete();
                }
            }
            is = response.getEntity().getContent();
            // When the size exceeds the available space, the image is decoded straight from the
            // network stream without saving it.
            if (allSize > MUtil.getSDAvailaleSize()) {
                return BitmapFactory.decodeStream(is);
            }
            // A zero-length response returns null; the opened stream is closed in finally.
            if (allSize == 0) {
                return null;
            }


            // Any stale file was deleted above, so appending writes a fresh copy.
            out = new FileOutputStream(file, true);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
            // Decoded from disk; BitmapFactory returns null if the bytes are not an image.
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * 上传文件,为一次性上传不支持断点上传,支持传递键值对的数据
     *
     * @param actionUrl
     * @param params
     * @param data
     * @param name
     * @param fileName
     * @return
     */
    public String upLoadFile(String actionUrl, HashMap<String, String> params, byte[] data, String name, String fileName) {
        // The body is topPart (parameter parts plus the file part header), the raw data, a CRLF,
        // and the closing delimiter, written in that order.
        String textPart = "\r\n";
        String boundaryPrefix = "--";
        String boundary = "*****";
        String encoding = "UTF-8";
        try {
            // The closing delimiter "--*****--\r\n" is 11 bytes.
            byte[] bottomPart = (boundaryPrefix + boundary + boundaryPrefix + textPart).getBytes(encoding);
            // Content-Disposition 中的 name 参数值要和服务器端对应的字段保持一致
            StringBuffer textBuffer = writeValue(boundary, params, name, fileName);
            byte[] topPart = textBuffer.toString().getBytes(encoding);

            URL url = new URL(actionUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 使用POST方法
            conn.setRequestMethod("POST");
            // 允许输入输出流
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Must equal the bytes written below. For example, a 100-byte topPart, 1000 data
            // bytes, the 11-byte bottomPart and a 2-byte CRLF give 1113.
            conn.setRequestProperty("Content-Length", String.valueOf(topPart.length + data.length + bottomPart.length + textPart.getBytes().length));
            conn.setRequestProperty("HOST", url.getHost());

            // 写上传的数据
            conn.setDoOutput(true);
            // Getting the output stream opens the connection, so every header above must already
            // be set.
            OutputStream outStream = conn.getOutputStream();
            outStream.write(topPart);
            outStream.write(data);
            outStream.write(textPart.getBytes());
            outStream.write(bottomPart);
            outStream.flush();
            outStream.close();

            // 读取返回数据
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), encoding);
            StringBuffer sb1 = new StringBuffer();
            int ch;
            // The reply is read as UTF-8 text, one char at a time.
            while ((ch = in.read()) != -1) {
                sb1.append((char) ch);
            }
            in.close();
            conn.disconnect();
            // Any exception, including a non-2xx reply when reading the input stream, returns "".
            return sb1.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Each parameter becomes "--boundary", a Content-Disposition line with its name, a blank line,
     * the value and a CRLF. The file part header ends with a blank line so the raw bytes follow
     * directly. Null params give only the file header, and a null value is written as the text
     * "null".
     */
    private StringBuffer writeValue(String boundary, HashMap<String, String> params, String name, String fileName) {
        StringBuffer textBuffer = new StringBuffer();
        if (params != null) {
            for (String key : params.keySet()) {
                textBuffer.append("--" + boundary + "\r\n");
                textBuffer.append("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
                textBuffer.append("\r\n");
                textBuffer.append(params.get(key));
                textBuffer.append("\r\n");
            }
        }
        textBuffer.append("--" + boundary + "\r\n");
        textBuffer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + "\r\n");
        textBuffer.append("\r\n");
        return textBuffer;
    }
}
