// Stand-in for the real backend server (stubs/backend, for the tests and the start command): real
// HTTP on this machine with logins, per-tenant state, files stored by sha1 and the pages the app
// opens, all read from data.json beside it.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.comm.BasicResponse;
import no.melmeren.apps.jtr.oppdrag.comm.ErrorReport;
import no.melmeren.apps.jtr.oppdrag.comm.FileChunkStatusResponse;
import no.melmeren.apps.jtr.oppdrag.comm.LoginResponse;
import no.melmeren.apps.jtr.oppdrag.comm.StateUpdate;
import no.melmeren.apps.jtr.oppdrag.comm.UserCapabilitiesResponse;
import no.melmeren.apps.jtr.oppdrag.comm.VerifyAssignmentResponse;
import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentDocument;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.NorkartFacility;
import no.melmeren.apps.jtr.oppdrag.model.NorkartWMSFeatureInfo;
import no.melmeren.apps.jtr.oppdrag.model.Tenant;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.sync.ModelSyncManager;

/**
 * The backend the app talks to (comm/Api.java and the page URLs). Listens on the loopback address;
 * tokens live in memory, state lives in memory from the data file, files go to storageDir.
 */
public class Backend {

    public static class User {
        public int id;
        public String name;
        public String email;
        public String initials;
        public String password;
        public List<Tenant> tenants;
        /** Where the user's push messages go: the token of the device that sent it last. */
        public String push_token;

        Tenant tenant(int tenantId) {
            for (Tenant tenant : tenants) {
                if (tenant.id == tenantId) return tenant;
            }
            return null;
        }
    }

    static final long CHUNK_SIZE = ModelSyncManager.FILE_CHUNK_SIZE;

    /** The app's own Gson, for the model. */
    final Gson gson = JtrApplication.createGson();
    /** The same for the wire: nulls are written (live chat channels need deleted_at null). */
    final Gson json = gson.newBuilder().serializeNulls()
            .registerTypeHierarchyAdapter(Throwable.class, (JsonDeserializer<Throwable>) (tree, type, context) -> {
                JsonElement message = tree.isJsonObject() ? tree.getAsJsonObject().get("detailMessage") : tree;
                return new Throwable(message != null && message.isJsonPrimitive() ? message.getAsString() : String.valueOf(tree));
            })
            .create();

    private final int port;
    private final File storageDir;
    private final Map<Integer, TenantState> tenants = new LinkedHashMap<>();
    private final List<User> users;
    /** Files named in the data file, by their key (a support document's uuid), as sha1s. */
    private final Map<String, String> dataFiles = new HashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    /** The newest app version and where to get it, told with every state. */
    final int latestAppVersionCode;
    final String appDownloadUrl;
    private final List<ErrorReport> errorReports = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;

    public Backend(int port, File dataFile, File storageDir) throws IOException {
        this.port = port;
        this.storageDir = storageDir;
        storageDir.mkdirs();
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)
                .replace("{backend}", "http://localhost:" + port + "/");
        JsonObject data = JsonParser.parseString(text).getAsJsonObject();
        latestAppVersionCode = data.get("latest_app_version_code").getAsInt();
        appDownloadUrl = data.get("app_download_url").getAsString();
        try {
            for (JsonElement tenant : data.getAsJsonArray("tenants")) {
                TenantState state = new TenantState(this, tenant.getAsJsonObject());
                tenants.put(state.id, state);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        users = Arrays.asList(gson.fromJson(data.get("users"), User[].class));
        for (User user : users) {
            for (Tenant membership : user.tenants) tenants.get(membership.id).forUser(membership);
        }
        for (Map.Entry<String, JsonElement> file : data.getAsJsonObject("files").entrySet()) {
            JsonObject f = file.getValue().getAsJsonObject();
            dataFiles.put(file.getKey(), store(f.get("text").getAsString().getBytes(StandardCharsets.UTF_8), f.get("extension").getAsString()));
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public User user(String email) {
        for (User user : users) {
            if (user.email.equals(email)) return user;
        }
        return null;
    }

    public TenantState tenant(int id) {
        return tenants.get(id);
    }

    public List<ErrorReport> errorReports() {
        return errorReports;
    }

    public File storedFile(String sha1, String ext) {
        return new File(storageDir, sha1 + "." + ext);
    }

    /** Arguments: port, data file, storage folder. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/backend/data.json");
        File storageDir = new File(args.length > 2 ? args[2] : "target/backend-files");
        new Backend(port, dataFile, storageDir).start();
        System.out.println("Backend listening on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/app/")) {
                api(ex, path.substring("/api/app/".length()));
            } else {
                page(ex, path.substring(1).split("/"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String call) throws Exception {
        Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
        switch (call) {
            case "login":
                login(ex, decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                return;
            case "error":
                // Crash reports may come before a login, so they need no token.
                errorReports.add(json.fromJson(body(ex), ErrorReport.class));
                sendJson(ex, String.valueOf(errorReports.size()));
                return;
        }
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        User user = sessions.get(token);
        if (user == null) {
            send(ex, 401, null, null);
            return;
        }
        switch (call) {
            case "logout":
                sessions.remove(token);
                send(ex, 200, null, null);
                return;
            case "tenants":
                sendJson(ex, user.tenants);
                return;
            case "pushToken":
                BasicResponse stored = new BasicResponse();
                user.push_token = decode(body(ex)).get("push_token");
                stored.ok = user.push_token != null;
                sendJson(ex, stored);
                return;
            case "media/file":
                uploadFile(ex, multipart(ex));
                return;
            case "media/fileChunkStatus":
                if (checkFileParams(ex, query.get("role"), query.get("extension"), query.get("sha1"))) {
                    sendJson(ex, chunkStatus(query.get("extension"), query.get("sha1").toLowerCase(), Long.parseLong(query.get("size"))));
                }
                return;
            case "media/fileChunk":
                uploadFileChunk(ex, multipart(ex));
                return;
            case "media/image":
                if (checkFileParams(ex, "image", query.get("extension"), query.get("sha1"))) {
                    sendFile(ex, storedFile(query.get("sha1").toLowerCase(), query.get("extension")));
                }
                return;
        }
        String tenantHeader = ex.getRequestHeaders().getFirst("X-Tenant-Id");
        Tenant membership = user.tenant(tenantHeader != null ? Integer.parseInt(tenantHeader.trim()) : 0);
        if (membership == null) {
            send(ex, 403, null, null);
            return;
        }
        TenantState tenant = tenants.get(membership.id);
        if (call.equals("state")) {
            String answer = tenant.updateState(json.fromJson(body(ex), StateUpdate.class), user, membership);
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (tenant) {
            if (call.equals("assignments")) {
                sendJson(ex, tenant.assignmentList());
            } else if (call.startsWith("assignment/")) {
                Assignment assignment = tenant.assignments.get(call.substring("assignment/".length()));
                if (assignment == null) send(ex, 404, null, null);
                else sendJson(ex, assignment);
            } else if (call.equals("verifyAssignmentForPreview")) {
                Assignment assignment = tenant.assignments.get(query.get("uuid"));
                if (assignment == null) {
                    send(ex, 404, null, null);
                    return;
                }
                VerifyAssignmentResponse response = new VerifyAssignmentResponse();
                response.missingImageSha1s = new ArrayList<>();
                for (String sha1 : TenantState.imageSha1s(assignment)) {
                    if (!hasFile(sha1) && !response.missingImageSha1s.contains(sha1)) response.missingImageSha1s.add(sha1);
                }
                sendJson(ex, response);
            } else if (call.equals("norkart/facilities")) {
                List<String> names = new ArrayList<>();
                for (NorkartFacility facility : tenant.norkartFacilities) names.add(facility.id + "." + facility.facilityName);
                sendJson(ex, names);
            } else if (call.equals("norkart/facilitiesByName")) {
                List<NorkartFacility> found = new ArrayList<>();
                String wanted = query.get("facilityId");
                for (NorkartFacility facility : tenant.norkartFacilities) {
                    if ((facility.id + "." + facility.facilityName).equals(wanted) || facility.facilityName.equals(wanted)
                            || String.valueOf(facility.id).equals(wanted)) {
                        found.add(facility);
                    }
                }
                sendJson(ex, found);
            } else if (call.equals("norkart/wmsProxyGetFeatureInfo")) {
                sendJson(ex, featureInfo(tenant, URI.create(query.get("norkartUrl")).getRawQuery()));
            } else {
                send(ex, 404, null, null);
            }
        }
    }

    private void login(HttpExchange ex, Map<String, String> form) throws Exception {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(String.valueOf(form.get("email")).trim()) && user.password.equals(form.get("password"))) {
                LoginResponse response = new LoginResponse();
                response.token = UUID.randomUUID().toString();
                response.user_id = user.id;
                response.user_name = user.name;
                response.user_email = user.email;
                response.user_initials = user.initials;
                response.tenants = user.tenants;
                response.tenant_id = user.tenants.size() == 1 ? user.tenants.get(0).id : 0;
                if (response.tenant_id > 0) {
                    UserCapabilitiesResponse capabilities = new UserCapabilitiesResponse(user.tenants.get(0));
                    for (Field field : UserCapabilitiesResponse.class.getFields()) field.set(response, field.get(capabilities));
                }
                sessions.put(response.token, user);
                sendJson(ex, response);
                return;
            }
        }
        send(ex, 401, null, null);
    }

    /** The feature nearest to the point the GetFeatureInfo URL asks about (BBOX, WIDTH, HEIGHT, I, J). */
    private NorkartWMSFeatureInfo featureInfo(TenantState tenant, String wmsQuery) {
        Map<String, String> params = decode(wmsQuery);
        String[] bbox = params.get("BBOX").split(",");
        double minX = Double.parseDouble(bbox[0]), minY = Double.parseDouble(bbox[1]);
        double maxX = Double.parseDouble(bbox[2]), maxY = Double.parseDouble(bbox[3]);
        double x = minX + (maxX - minX) * Double.parseDouble(params.get("I")) / Double.parseDouble(params.get("WIDTH"));
        double y = maxY - (maxY - minY) * Double.parseDouble(params.get("J")) / Double.parseDouble(params.get("HEIGHT"));
        NorkartWMSFeatureInfo.Feature nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (NorkartWMSFeatureInfo.Feature feature : tenant.norkartFeatures) {
            double distance = Math.hypot(feature.geometry.coordinates[0] - x, feature.geometry.coordinates[1] - y);
            if (distance < nearestDistance) {
                nearest = feature;
                nearestDistance = distance;
            }
        }
        NorkartWMSFeatureInfo info = new NorkartWMSFeatureInfo();
        info.type = "FeatureCollection";
        info.features = nearest != null ? new NorkartWMSFeatureInfo.Feature[]{nearest} : new NorkartWMSFeatureInfo.Feature[0];
        info.numberReturned = info.features.length;
        return info;
    }

    /** Pages opened in a browser, and the WMS map tiles; none needs a token. */
    private void page(HttpExchange ex, String[] p) throws IOException {
        if (p.length == 1 && p[0].equals("request_trial")) {
            String html = "<!DOCTYPE html><html lang=\"nb\"><head><meta charset=\"utf-8\"><title>Prøveperiode</title></head><body>"
                    + "<h1>Be om prøveperiode</h1><p>Kontakt oss, så setter vi opp en prøvekonto for firmaet ditt.</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 2 && p[0].equals("app") && p[1].equals("download")) {
            String html = "<!DOCTYPE html><html lang=\"nb\"><head><meta charset=\"utf-8\"><title>Oppdrag</title></head><body>"
                    + "<h1>Ny versjon av Oppdrag</h1><p>Versjon " + latestAppVersionCode + " er klar til nedlasting.</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 2 && p[0].equals("norkart") && p[1].equals("wms")) {
            wmsMap(ex, decode(ex.getRequestURI().getRawQuery()));
        } else if (p.length == 3 && p[0].equals("media") && p[1].equals("attachment") && p[2].contains(".")) {
            String[] name = splitName(p[2]);
            sendFile(ex, storedFile(name[0], name[1]));
        } else if (p.length == 4 && p[0].equals("support") && p[2].equals("media")) {
            String[] name = splitName(p[3]);
            TenantState tenant = tenantOfAssignment(p[1]);
            String sha1 = null;
            if (tenant != null) {
                synchronized (tenant) {
                    Map<String, List<AssignmentDocument>> documents = tenant.list("assignment_documents_map");
                    List<AssignmentDocument> forType = documents.get(tenant.assignments.get(p[1]).type.name());
                    for (AssignmentDocument document : forType != null ? forType : new ArrayList<AssignmentDocument>()) {
                        if (document.uuid.equals(name[0]) && document.extension.equals(name[1])) sha1 = dataFiles.get(document.uuid);
                    }
                }
            }
            sendFile(ex, sha1 != null ? storedFile(sha1, name[1]) : null);
        } else if (p.length == 2 && p[0].equals("report")) {
            TenantState tenant = tenantOfAssignment(p[1]);
            if (tenant == null) {
                send(ex, 404, null, null);
                return;
            }
            synchronized (tenant) {
                send(ex, 200, "text/html; charset=utf-8", Report.html(tenant.assignments.get(p[1])).getBytes(StandardCharsets.UTF_8));
            }
        } else if (p.length >= 5 && p[0].equals("report") && p[2].equals("media")) {
            TenantState tenant = tenantOfAssignment(p[1]);
            String sha1 = null;
            String[] name = splitName(p[4]);
            if (tenant != null) {
                synchronized (tenant) {
                    Assignment assignment = tenant.assignments.get(p[1]);
                    if (p[3].equals("attachment") && p.length == 5) {
                        for (Attachment attachment : attachments(assignment)) {
                            if (name[0].equals(attachment.attachmentOriginalFileSha1)) sha1 = name[0];
                        }
                    } else if (p[3].equals("videodownload") && p.length == 6) {
                        for (Video video : videos(assignment)) {
                            if (name[0].equals(video.uuid)) sha1 = video.sha1;
                        }
                    }
                }
            }
            sendFile(ex, sha1 != null ? storedFile(sha1, name[1]) : null);
        } else {
            send(ex, 404, null, null);
        }
    }

    /** WMS GetMap for the tile overlay: the tenant's features as dots on a transparent tile. */
    private void wmsMap(HttpExchange ex, Map<String, String> params) throws IOException {
        TenantState tenant = null;
        for (TenantState t : tenants.values()) {
            if (t.configuration != null && params.get("api_key") != null && params.get("api_key").equals(t.configuration.get("NORKART_WMS_API_KEY"))) tenant = t;
        }
        if (tenant == null) {
            send(ex, 403, null, null);
            return;
        }
        String[] bbox = params.get("BBOX").split(",");
        double minX = Double.parseDouble(bbox[0]), minY = Double.parseDouble(bbox[1]);
        double maxX = Double.parseDouble(bbox[2]), maxY = Double.parseDouble(bbox[3]);
        int width = Integer.parseInt(params.get("WIDTH")), height = Integer.parseInt(params.get("HEIGHT"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        for (NorkartWMSFeatureInfo.Feature feature : tenant.norkartFeatures) {
            int px = (int) ((feature.geometry.coordinates[0] - minX) / (maxX - minX) * width);
            int py = (int) ((maxY - feature.geometry.coordinates[1]) / (maxY - minY) * height);
            g.fillOval(px - 4, py - 4, 9, 9);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private TenantState tenantOfAssignment(String assignmentUuid) {
        for (TenantState tenant : tenants.values()) {
            synchronized (tenant) {
                if (tenant.assignments.containsKey(assignmentUuid)) return tenant;
            }
        }
        return null;
    }

    private static List<Attachment> attachments(Assignment assignment) {
        List<Attachment> attachments = new ArrayList<>();
        if (assignment.attachments != null) attachments.addAll(assignment.attachments.values());
        for (AssignmentPart part : assignment.parts != null ? assignment.parts.values() : new ArrayList<AssignmentPart>()) {
            if (part.attachments != null) attachments.addAll(part.attachments.values());
        }
        return attachments;
    }

    private static List<Video> videos(Assignment assignment) {
        List<Video> videos = new ArrayList<>();
        for (AssignmentPart part : assignment.parts != null ? assignment.parts.values() : new ArrayList<AssignmentPart>()) {
            if (!(part instanceof Inspection)) continue;
            Inspection inspection = (Inspection) part;
            if (inspection.videos != null) videos.addAll(inspection.videos.values());
            if (inspection.video != null) videos.add(inspection.video);
        }
        return videos;
    }

    // Files

    private void uploadFile(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
        String extension = text(parts, "extension"), sha1 = text(parts, "sha1");
        if (!checkFileParams(ex, text(parts, "role"), extension, sha1)) return;
        byte[] file = parts.get("file");
        if (file == null) {
            send(ex, 400, null, null);
            return;
        }
        BasicResponse response = new BasicResponse();
        response.ok = sha1(file).equalsIgnoreCase(sha1);
        if (response.ok) store(file, extension);
        sendJson(ex, response);
    }

    private void uploadFileChunk(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
        String extension = text(parts, "extension"), sha1 = text(parts, "sha1");
        if (!checkFileParams(ex, text(parts, "role"), extension, sha1)) return;
        sha1 = sha1.toLowerCase();
        long size = Long.parseLong(text(parts, "size"));
        int index = Integer.parseInt(text(parts, "chunkIndex"));
        byte[] chunk = parts.get("file");
        if (chunk == null || index < 0 || index >= chunkCount(size) || chunk.length != Math.min(CHUNK_SIZE, size - index * CHUNK_SIZE)) {
            send(ex, 400, null, null);
            return;
        }
        synchronized (this) {
            File dir = chunkDir(sha1, extension);
            dir.mkdirs();
            Files.write(new File(dir, String.valueOf(index)).toPath(), chunk);
        }
        sendJson(ex, chunkStatus(extension, sha1, size));
    }

    /** Which chunks are still missing; once none is, the file is assembled and checked against its sha1. */
    private synchronized FileChunkStatusResponse chunkStatus(String extension, String sha1, long size) throws IOException {
        FileChunkStatusResponse status = new FileChunkStatusResponse();
        status.missingChunks = new ArrayList<>();
        File file = storedFile(sha1, extension);
        if (!file.exists()) {
            File dir = chunkDir(sha1, extension);
            for (int i = 0; i < chunkCount(size); i++) {
                if (!new File(dir, String.valueOf(i)).exists()) status.missingChunks.add(i);
            }
            if (!status.missingChunks.isEmpty()) return status;
            File assembled = new File(dir, "assembled");
            MessageDigest digest = digest();
            try (OutputStream out = new FileOutputStream(assembled)) {
                for (int i = 0; i < chunkCount(size); i++) {
                    byte[] chunk = Files.readAllBytes(new File(dir, String.valueOf(i)).toPath());
                    digest.update(chunk);
                    out.write(chunk);
                }
            }
            boolean matches = hex(digest.digest()).equals(sha1) && assembled.renameTo(file);
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
            if (!matches) {
                for (int i = 0; i < chunkCount(size); i++) status.missingChunks.add(i);
                return status;
            }
        }
        status.complete = true;
        return status;
    }

    private static int chunkCount(long size) {
        return (int) Math.max(1, (size + CHUNK_SIZE - 1) / CHUNK_SIZE);
    }

    private File chunkDir(String sha1, String extension) {
        return new File(new File(storageDir, "chunks"), sha1 + "." + extension);
    }

    /** Stores the bytes as sha1.extension and returns the sha1. */
    synchronized String store(byte[] bytes, String extension) {
        String sha1 = sha1(bytes);
        try {
            Files.write(storedFile(sha1, extension).toPath(), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sha1;
    }

    private boolean hasFile(String sha1) {
        String[] names = storageDir.list((dir, name) -> name.startsWith(sha1 + "."));
        return names != null && names.length > 0;
    }

    /** Sends 400 unless the role is known and sha1 and extension can name a file. */
    private boolean checkFileParams(HttpExchange ex, String role, String extension, String sha1) throws IOException {
        boolean ok = Arrays.asList("image", "attachment", "video").contains(role)
                && extension != null && extension.matches("[A-Za-z0-9]{1,10}")
                && sha1 != null && sha1.matches("[0-9a-fA-F]{40}");
        if (!ok) send(ex, 400, null, null);
        return ok;
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(byte[] bytes) {
        return hex(digest().digest(bytes));
    }

    private static String hex(byte[] digest) {
        StringBuilder s = new StringBuilder();
        for (byte b : digest) s.append(String.format("%02x", b));
        return s.toString();
    }

    // HTTP

    private static String[] splitName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? new String[]{name, ""} : new String[]{name.substring(0, dot), name.substring(dot + 1)};
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Decodes a query string or a form body. */
    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length - 2;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int end = indexOf(body, delimiter, headersEnd + 4);
            int nameStart = headers.indexOf("name=\"") + 6;
            parts.put(headers.substring(nameStart, headers.indexOf('"', nameStart)), Arrays.copyOfRange(body, headersEnd + 4, end));
            pos = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        throw new IllegalArgumentException("Malformed multipart body");
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null;
    }

    private void sendJson(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) ex.getResponseBody().write(body);
    }

    /** Sends a stored file (404 when absent), or the byte range the Range header asks for. */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(ex, 404, null, null);
            return;
        }
        long length = file.length(), start = 0, end = length - 1;
        int status = 200;
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null) contentType = "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", contentType.startsWith("text/") ? contentType + "; charset=utf-8" : contentType);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split(",")[0].trim().split("-", 2);
            if (bounds[0].isEmpty()) {
                start = Math.max(0, length - Long.parseLong(bounds[1]));
            } else {
                start = Long.parseLong(bounds[0]);
                if (!bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, null, null);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        ex.sendResponseHeaders(status, count > 0 ? count : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = ex.getResponseBody();
            byte[] buffer = new byte[65536];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }
}
