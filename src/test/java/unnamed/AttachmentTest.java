/*
 * Tests the attachment uploader from upload to send. Attachments are added to an uploader that the
 * manager creates. Their callbacks are recorded in order through the listener that uploader()
 * installs. The uploader is then put on a text SendRequest, so the query the agent receives and
 * its answer can be checked. A second test covers asking for an uploader before connecting and
 * sending with an attachment whose file does not exist.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.im.AliVCIMEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import standin.AgentService;
import unnamed.AgentChatBase.ErrorCode;
import unnamed.AgentChatBase.MessageType;
import unnamed.AttachmentUploader.Attachment;
import unnamed.AttachmentUploader.AttachmentType;
import unnamed.AttachmentUploader.UploadState;

/** Uploading attachments and sending them with a message. */
public class AttachmentTest extends ChatTestCase {
    /**
     * Entries read "progress <id> <percent>", "success <id>" or "failure <id>", in callback order.
     * JUnit builds a new test instance for each method, so the list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void uploadsAndSendsAttachments() throws Exception {
        connect("agent-1");
        AttachmentUploader uploader = uploader();
        uploader.addAttachment(file("img-1", AttachmentType.Image, "photo.png", 200_000));
        uploader.addAttachment(file("doc-1", AttachmentType.Other, "notes.txt", 10));
        // Checked straight after adding because uploads finish later, not inside addAttachment.
        assertFalse(uploader.allUploaded());
        await(uploader::allUploaded);
        // The two uploads interleave. The 10-byte file goes to 100 in one step, while the
        // 200000-byte image reports 32, 65, 98 and then 100. The exact sequence pins both the
        // progress steps and their order.
        assertEquals(List.of("progress img-1 32", "progress doc-1 100", "progress img-1 65",
                "success doc-1", "progress img-1 98", "progress img-1 100", "success img-1"), events);

        SendRequest request = new SendRequest(MessageType.Text, "look");
        request.uploader = uploader;
        // No listener is passed; the answer is read from the dialogue list instead.
        manager.sendMessage(request, null);
        await(() -> agentMessage(request.requestId) != null && agentMessage(request.requestId).finished);
        JSONObject query = AgentService.received.get(AgentService.received.size() - 1);
        // The last query the agent received carries one modality per attachment type, in the order
        // added: Image gives images and Other gives docs.
        assertEquals("[\"images\",\"docs\"]", query.getJSONArray("inputModalities").toString());
        // The answer names notes.txt before photo.png, the reverse of the order the attachments
        // were added.
        assertEquals("You said: look (received notes.txt, photo.png)", agentMessage(request.requestId).text);

        // Removing an attachment also drops its stored upload, keyed by attachment id, from the IM
        // engine's attachment manager.
        uploader.removeAttachment("doc-1");
        assertEquals(1, uploader.getAttachments().size());
        assertFalse(AliVCIMEngine.instance().GetAttachmentManager().stored.containsKey("doc-1"));
    }

    @Test
    public void refusesUnfinishedAndMissingUploads() throws Exception {
        // Before connecting there is no uploader. The InvalidEngineState error is reported through
        // the looper, hence the short idle before reading it.
        assertNull(manager.createAttachmentUploader());
        idle(10);
        assertCode(ErrorCode.InvalidEngineState, lastError());

        connect("agent-1");
        AttachmentUploader uploader = uploader();
        // The path does not exist, so this upload can only end in failure.
        Attachment missing = new Attachment("gone-1", AttachmentType.Video, "/no/such/file.mp4", "file.mp4");
        uploader.addAttachment(missing);
        SendRequest request = new SendRequest(MessageType.Text, "too soon");
        request.uploader = uploader;
        // Sending while any attachment has not uploaded successfully is refused with
        // AttachmentNotAllUploadSuccess.
        manager.sendMessage(request, null);
        idle(10);
        assertCode(ErrorCode.AttachmentNotAllUploadSuccess, lastError());
        assertEquals(List.of("failure gone-1"), events);
        assertEquals(UploadState.Failed, missing.state);
    }

    /**
     * Needs a connected manager, since createAttachmentUploader returns null otherwise. Every
     * callback is appended to events.
     */
    private AttachmentUploader uploader() {
        AttachmentUploader uploader = manager.createAttachmentUploader();
        uploader.setListener(new AttachmentUploader.UploadListener() {
            public void onSuccess(Attachment attachment) {
                events.add("success " + attachment.id);
            }

            public void onFailure(Attachment attachment, ChatError error) {
                events.add("failure " + attachment.id);
            }

            public void onProgress(Attachment attachment, int progress) {
                events.add("progress " + attachment.id + " " + progress);
            }
        });
        return uploader;
    }

    /**
     * Writes size zero bytes to a temp file whose suffix is the display name, so the file on disk
     * keeps the same extension. deleteOnExit removes it when the JVM ends.
     */
    private static Attachment file(String id, AttachmentType type, String name, int size) throws Exception {
        File file = File.createTempFile("attachment", name);
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[size]);
        return new Attachment(id, type, file.getPath(), name);
    }
}
