/*
 * Sends a multipart/form-data POST over HttpURLConnection. The constructor opens the connection,
 * sets the headers including the token header and takes the output stream; addFormField and
 * addFilePart then write parts in call order, and finish writes the closing boundary, sends the
 * request and returns the response body as lines. Text goes through the PrintWriter in the given
 * charset while file bytes go straight to the raw output stream, so the writer is flushed before
 * and after each file to keep the two in order on the wire.
 */
package com.talsatec.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 以 multipart/form-data 方式 POST 表单字段和文件，token 放在请求头 "token"
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    /**
     * 打开连接并开始请求体
     * @param requestURL 地址
     * @param charset 字段编码
     * @param token 请求头 token
     */
    public MultipartUtility(String requestURL, String charset, String token) throws IOException {
        this.charset = charset;
        // The boundary is the current time in milliseconds between "===" markers; it must not
        // appear inside any part's content.
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        // getOutputStream below connects and sends these headers, so every request property has to
        // be set before it.
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("token", token);
        outputStream = httpConn.getOutputStream();
        // autoFlush applies only to println, printf and format, not to append, which is why each
        // part ends with an explicit flush.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * 添加表单字段
     */
    public void addFormField(String name, String value) {
        // A field is written as --boundary, CRLF, the Content-Disposition and text/plain headers
        // each ending in CRLF, an empty line, then the value and CRLF.
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * 添加文件，文件名取 uploadFile 的名字
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The type is guessed from the file name's extension alone, so a .png name gives image/png
        // and an unknown extension falls back to application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The header text must reach the raw stream before the file bytes, or the writer's buffer
        // would put it after them.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // File bytes bypass the writer, so no charset conversion touches them.
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        // This CRLF ends the file part before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * 结束请求体并读取响应
     * @return 服务器返回的各行
     * @throws IOException 状态码不是 200 时
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();

        // The final delimiter carries two trailing dashes; closing the writer also closes the
        // connection's output stream, which completes the request body.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        // getResponseCode sends the request and waits for the reply; only 200 counts as success,
        // so even 201 throws below.
        int status = httpConn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            String line;
            // Lines are decoded in the same charset as the fields, with line terminators removed.
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            httpConn.disconnect();
        } else {
            httpConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        return response;
    }
}
