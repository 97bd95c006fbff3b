/*
 * Defines an uploader that keeps a list of Attachment entries, each tracking its own upload state
 * and progress, and reports success, failure and progress per attachment to a single
 * UploadListener. allUploaded is the check that gates sending.
 */
package unnamed;

import java.util.List;

/// Uploads the files a message carries; the engine sends a message only once all are uploaded
public abstract class AttachmentUploader {
    public enum AttachmentType { Image, Audio, Video, Other }

    public enum UploadState { Init, Uploading, Success, Failed }

    public interface UploadListener {
        void onSuccess(Attachment attachment);

        void onFailure(Attachment attachment, ChatError error);

        void onProgress(Attachment attachment, int progress);
    }

    public static class Attachment {
        public String id;
        public AttachmentType type;
        public String filePath;
        public String fileName;
        public String extra;
        /**
         * Every attachment starts in Init with progress 0 until the uploader moves it on.
         */
        public UploadState state = UploadState.Init;
        public int progress;

        public Attachment(String id, AttachmentType type, String filePath, String fileName) {
            this.id = id;
            this.type = type;
            this.filePath = filePath;
            this.fileName = fileName;
        }
    }

    public abstract void addAttachment(Attachment attachment);

    public abstract void removeAttachment(String attachmentId);

    public abstract boolean allUploaded();

    public abstract List<Attachment> getAttachments();

    public abstract void setListener(UploadListener listener);
}
