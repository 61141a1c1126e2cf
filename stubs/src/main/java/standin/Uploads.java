// Part of the stand-in server (see StandInServer): upload storage (s3). A multipart POST stores
// its file part under the path plus its "key" field; HEAD on a stored file answers with its type,
// on a missing one 404.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class Uploads {

    static StandInServer.Response route(StandInServer server, StandInServer.Request request) {
        String path = request.joined(0);
        if ("HEAD".equals(request.method) || "GET".equals(request.method)) {
            byte[] file = server.files.get(path);
            return file != null ? new StandInServer.Response(200, contentType(file), file) : StandInServer.Response.status(404);
        }
        Map<String, Object> parts = multipart(request);
        byte[] file = (byte[]) (parts.containsKey("file") ? parts.get("file") : parts.get("data"));
        if (file == null) {
            return StandInServer.Response.status(400);
        }
        String key = parts.containsKey("key") ? new String((byte[]) parts.get("key"), StandardCharsets.UTF_8) : "upload.jpg";
        server.files.put(path.isEmpty() ? key : path + "/" + key, file);
        // This stub always answers 201, whereas S3 answers 204 unless the form's
        // success_action_status asks otherwise.
        return StandInServer.Response.status(201);
    }

    /** The type of a stored file by its first bytes: JPEG, PNG, or any other data. */
    private static String contentType(byte[] file) {
        // This stub guesses the type from the leading bytes, whereas S3 returns the Content-Type
        // stored with the object at upload.
        if (file.length > 2 && (file[0] & 0xFF) == 0xFF && (file[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        return file.length > 3 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G' ? "image/png" : "application/octet-stream";
    }

    /**
     * The parts of a multipart/form-data body by name, each as its bytes.
     */
    static Map<String, Object> multipart(StandInServer.Request request) {
        Map<String, Object> parts = new HashMap<>();
        String contentType = request.exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] value = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
