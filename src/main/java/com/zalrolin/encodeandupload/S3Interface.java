/*
 * Talks to a web API by POSTing form-encoded parameters and parsing its JSON replies, and stores
 * files in Amazon S3 through the AWS SDK. An upload asks the API for keys, a bucket and an object
 * name, puts the file, makes it publicly readable, then reports completion. Registration is a
 * single API call. Failures come back as data, not exceptions.
 */
package com.zalrolin.encodeandupload;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class S3Interface {

    private static final String SERVER_URL = "https://www.video-api.example/api.cfm";
    // Settings read at each call: the API's URL (SERVER_URL when unset) and an S3 endpoint (AWS's own when unset)
    private static final String SERVER_URL_PROPERTY = "encodeandupload.apiUrl";
    private static final String S3_ENDPOINT_PROPERTY = "encodeandupload.s3Endpoint";
    private ObjectMapper mapper;

    public S3Interface() {
        this.mapper = new ObjectMapper();
    }

    /**
     * Returns null when the file counts as uploaded, and otherwise an error text from the API or
     * an exception; the file's length is sent as a decimal string.
     */
    public String uploadFile(String fileName, String user, String userToken) {
        File file = new File(fileName);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("METHOD", "uploadRequest");
        params.put("USER", user);
        params.put("USERTOKEN", userToken);
        params.put("USERFILENAME", file.getName());
        params.put("USERFILESIZE", file.length() + "");
        try {
            String response = post(params);
            JsonNode json = jsonFromString(response);
            // path gives a missing node rather than null for an absent key, so a reply without
            // ERROR means success.
            if (json.path("ERROR").isMissingNode()) { // success
                String accessKey = json.get("UPLOADACCESSKEY").asText();
                String secretKey = json.get("UPLOADSECRETKEY").asText();
                String bucket = json.get("UPLOADDESTINATION").asText();
                String outputFileName = json.get("UPLOADFILENAME").asText();
                // The client is built from the keys in this reply, so each upload uses whatever
                // credentials the API issued for it.
                AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
                if (System.getProperty(S3_ENDPOINT_PROPERTY) != null) {
                    s3.setEndpoint(System.getProperty(S3_ENDPOINT_PROPERTY));
                }
                s3.putObject(bucket, outputFileName, file);
                // The ACL is set after the put, because it applies to the object the put created.
                s3.setObjectAcl(bucket, outputFileName, CannedAccessControlList.PublicRead);
                return updateUploaded(userToken, outputFileName); // null on success, else error or exception message
                
            } else { // json contains error
                String error = json.get("ERROR").asText();
                return error.equals("File exists") ? null : error; // if file exists, we record it as successfully uploaded
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    /**
     * A refusal carries the server's MESSAGE, while a network or parse failure gives a fixed text;
     * only success carries a token.
     */
    public RegistrationResult register(String user, String pass) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("METHOD", "register");
        params.put("USER", user);
        params.put("PASSWORD", pass);
        try {
            String response = post(params);
            JsonNode json = jsonFromString(response);
            if (json.path("ERROR").isMissingNode()) { // success
                return new RegistrationResult(true, json.get("MESSAGE").asText(), json.get("USERTOKEN").asText());
            } else {
                return new RegistrationResult(false, json.get("MESSAGE").asText(), null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new RegistrationResult(false, "Connection error!", null);
        }
    }

    private String updateUploaded(String userToken, String outputFileName) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("METHOD", "uploadUpdate"); // status 1 marks the file as uploaded
        params.put("USERTOKEN", userToken);
        params.put("UPLOADFILENAME", outputFileName);
        params.put("UPLOADSTATUS", "1");
        try {
            String response = post(params);
            JsonNode json = jsonFromString(response);
            // Follows the same convention as uploadFile: null on success, else the ERROR text.
            return json.path("ERROR").isMissingNode() ? null : json.path("ERROR").asText();

        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    /**
     * Builds the body in HashMap iteration order, which is unspecified, with '&' before every pair
     * after the first. Example: METHOD "register" and USER "a b" give METHOD=register&USER=a+b or
     * the two pairs swapped.
     */
    private String post(HashMap<String, String> params) throws Exception {
        StringBuilder data = new StringBuilder();
        int index = 0;
        for (String key : params.keySet()) {
            if (index > 0) {
                data.append('&');
            }
            data.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(params.get(key), "UTF-8"));
            ++index;
        }
        URL url = new URL(System.getProperty(SERVER_URL_PROPERTY, SERVER_URL));
        URLConnection conn = url.openConnection();
        // With output enabled, the HTTP connection sends the body below as a POST.
        conn.setDoOutput(true);
        // The reader is nested inside the writer's block, so the writer stays open until the reply
        // is read; each reply line is rejoined with a newline.
        try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
            wr.write(data.toString());
            wr.flush();

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
        }
    }

    private JsonNode jsonFromString(String data) throws Exception {
        return mapper.readValue(data, JsonNode.class);
    }

}
