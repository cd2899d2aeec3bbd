package com.eldanix.admin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.eldanix.support.ServerJobTest;

/** Shared steps of the admin job tests: the operator's console token and the user-side steps they act on. */
abstract class AdminJobs extends ServerJobTest {

    /** The service operator's token from the console sign-in (admin.username/password of jobs/admin.properties). */
    protected String operator() throws Exception {
        HttpResponse<String> r = call("POST", "/data/auth/admin/login?username=admin&password="
                + URLEncoder.encode("OpAdmin#Pass1", StandardCharsets.UTF_8) + "&bearer=true", null, null);
        if (r.statusCode() != 200) throw new IllegalStateException(r.statusCode() + " " + r.body());
        return json(r).path("token").asText();
    }

    /** The user id (JWT subject) of an access token. */
    protected String userId(String token) throws Exception {
        return JSON.readTree(java.util.Base64.getUrlDecoder().decode(token.split("\\.")[1])).path("sub").asText();
    }

    protected String workspace(String token, String name) throws Exception {
        HttpResponse<String> r = call("POST", "/v1/workspaces", token, Map.of("workspaceName", name));
        if (r.statusCode() != 200) throw new IllegalStateException(r.statusCode() + " " + r.body());
        return json(r).path("workspaceId").asText();
    }

    /** A multipart POST of one file part named "file" plus plain fields, as the web client sends uploads. */
    protected HttpResponse<String> multipart(String path, String token, String fileName, byte[] content,
                                             Map<String, String> fields) throws Exception {
        String boundary = "----admin" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        fields.forEach((k, v) -> head.append("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n").append(v).append("\r\n"));
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[start.length + content.length + end.length];
        System.arraycopy(start, 0, body, 0, start.length);
        System.arraycopy(content, 0, body, start.length, content.length);
        System.arraycopy(end, 0, body, start.length + content.length, end.length);
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        if (token != null) b.header("Authorization", "Bearer " + token);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A GET whose body is kept as bytes (downloads). */
    protected HttpResponse<byte[]> download(String path, String token) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url(path))).header("Authorization", "Bearer " + token).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }
}
