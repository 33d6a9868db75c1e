/*
 * Calls S3Interface directly against the local replacements, covering register's three outcomes
 * and an upload, including one that is taken as already done. Each test calls
 * TestSupport.services() first, which also restores the API address that the unreachable case
 * changes for the whole JVM.
 */
package com.zalrolin.encodeandupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import videoservice.VideoServiceStub;

public class S3InterfaceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private S3Interface s3 = new S3Interface();

    @Test
    public void registerAnswersWithTheServersMessage() throws Exception {
        TestSupport.services();
        RegistrationResult created = s3.register("new@example.com", "right");
        assertTrue(created.success);
        // Verifying with the right password returns the token issued when the account was created.
        assertEquals(created.token, s3.register("new@example.com", "right").token);

        RegistrationResult refused = s3.register("new@example.com", "wrong");
        assertFalse(refused.success);
        assertEquals("Wrong password for new@example.com.", refused.message);

        int closedPort;
        // Binding port 0 takes a free port, and closing the socket releases it, so a request there
        // is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // This property outlives the test, so later tests rely on services() to set it back.
        System.setProperty("encodeandupload.apiUrl", "http://127.0.0.1:" + closedPort + "/api");
        RegistrationResult unreachable = s3.register("new@example.com", "right");
        assertFalse(unreachable.success);
        assertEquals("Connection error!", unreachable.message);
    }

    @Test
    public void uploadIsPublicAndTheSameFileAgainCountsAsUploaded() throws Exception {
        TestSupport.services();
        String token = s3.register("upload@example.com", "secret").token;
        File file = new File(temp.getRoot(), "same.mp4");
        Files.write(file.toPath(), "same bytes".getBytes());

        // A null return means the upload succeeded.
        assertNull(s3.uploadFile(file.getAbsolutePath(), "upload@example.com", token));
        S3ObjectSummary stored = TestSupport.stored("same.mp4");
        assertEquals(file.length(), stored.getSize());
        // The stored object must grant read access to AllUsers, so it is public.
        assertTrue(TestSupport.s3().getObjectAcl(VideoServiceStub.BUCKET, stored.getKey()).getGrantsAsList().stream()
                .anyMatch(grant -> grant.getGrantee() == GroupGrantee.AllUsers && grant.getPermission() == Permission.Read));

        // "File exists" is taken as uploaded: nothing is put again.
        TestSupport.s3().deleteObject(VideoServiceStub.BUCKET, stored.getKey());
        // The service still records this key with the same size, 10 bytes, so it answers "File
        // exists". S3Interface is expected to return null without putting the file.
        assertNull(s3.uploadFile(file.getAbsolutePath(), "upload@example.com", token));
        // The object deleted above is still missing, which proves the file was not put again.
        assertNull(TestSupport.stored("same.mp4"));
    }
}
