package com.daldator.jcms.rest.resources;

import com.daldator.io.IOUtil;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.rest.DataRestResource;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * <p>
 * Supported methods are <code>PUT</code>, which uploads a photo to any
 * member, and <code>DELETE</code>, which removes the photo of the member.
 * </p>
 * <p>
 * The member is identified by the <code>login</code> attribute of the URL.
 * The photo is uploaded by <code>multipart/form-data</code> and must be the
 * only file part of the request.
 * </p>
 */
public class UpdateMemberPhotoResource extends DataRestResource {

    private static final Logger logger = Logger.getLogger(UpdateMemberPhotoResource.class);

    /**
     * If <code>true</code>, check that the logged member is allowed to upload
     * a photo. Otherwise, do not perform this check.
     */
    public static final String PROP_CHECK_PHOTO_UPLOAD = "rest.update-member-photo.check-photo-upload";

    /**
     * Constructor: identify the member to be modified, <code>login</code> must
     * be specified in the URL.
     */
    public UpdateMemberPhotoResource(Context context, Request req, Response rsp) {
        // The constructor does every check and sets data only when all of them pass. doPut and
        // doDelete cast getData() to Member and rely on this.
        super(context, req, rsp);

        // check for request
        if (req == null) {
            rsp.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            return;
        }

        // check for user
        if (getLoggedMember() == null) {
            rsp.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            return;
        }

        // check for member

        String login = (String) req.getAttributes().get("login");
        // The member is looked up from the "login" attribute of the URL. An unknown login answers
        // 404 before any rights check.
        Member member = channel.getMemberFromLogin(login);
        if (member == null) {
            rsp.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }

        // check for rights (must be logged member OR logged member is admin OR logged member has admin/user/* rights)
        if (!member.canBeReadBy(getLoggedMember()) || !checkUpdateRight(member)) {
            rsp.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
        } else {
            data = member;
        }
    }

    /**
     * GET must not be allowed using default implementation of Restlet.
     */
    @Override
    public boolean allowGet() {
        return false;
    }

    /**
     * PUT must be allowed using default implementation of Restlet.
     */
    @Override
    public boolean allowPut() {
        return true;
    }

    /**
     * Interface implementation
     */
    @Override
    protected void doPut(Representation rep) {

        // check for request
        if (rep == null || j2eeRequest == null) {
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            return;
        }

        // create a new file upload handler
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Upload parts larger than about 1 MB (1000240 bytes) are buffered on disk instead of in
        // memory.
        factory.setSizeThreshold(1000240);
        ServletFileUpload upload = new ServletFileUpload(factory);

        // get parts/files from multipart request
        List<FileItem> parts;
        try {
            parts = upload.parseRequest(j2eeRequest);
        } catch (FileUploadException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Problem to parse a request to update a member photo", e);
            }
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "problem to parse the request");
            return;
        }

        // put parts into a map for easy access
        LinkedHashMap<String, List<String>> pmap = new LinkedHashMap<>();
        FileItem file = null;
        // Form fields are decoded with the request's declared encoding, or with UTF-8 when none is
        // declared.
        String charset = Util.getString(j2eeRequest.getCharacterEncoding(), "UTF-8");
        for (FileItem part : parts) {
            if (part.isFormField()) {
                // Repeated field names collect their values in arrival order under one key.
                List<String> values = pmap.get(part.getFieldName());
                if (Util.isEmpty(values)) {
                    values = new ArrayList<>();
                    pmap.put(part.getFieldName(), values);
                }
                try {
                    values.add(new String(part.get(), charset));
                } catch (UnsupportedEncodingException e) {
                    getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Invalid XML content for import : " + e.getMessage());
                    return;
                }
            } else {
                // Exactly one file part is accepted. A second file part ends the request with 400.
                if (file != null) {
                    getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "no many files expected");
                    return;
                }
                file = part;
            }
        }

        // at the end, check that file is defined
        if (file == null || file.getSize() <= 0) {
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "problem to parse the request");
            return;
        }

        // get member and copy uploaded file to temp
        Member member = (Member) getData();
        File tmp = null;
        String contentType = file.getContentType();
        try {
            // The temp file takes its extension from the declared image content type. The stored
            // photo's extension is later taken from it, so "image/png" ends up as a .png photo.
            tmp = File.createTempFile("mbr_" + data.getId(), "." + getImageExtension(contentType));
            FileUtils.copyInputStreamToFile(file.getInputStream(), tmp);
        } catch (IOException e) {
            logger.warn("The request cannot be processed successfully", e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            return;
        }

        // check for image file
        // Both the declared content type and the actual file content must pass. startsWith also
        // accepts types carrying parameters, such as "image/jpeg; x=y".
        boolean allowedImageFormat = contentType != null && (contentType.startsWith("image/gif") || contentType.startsWith("image/jpeg") || contentType.startsWith("image/png"));
        boolean isImage = ImageUtil.isImage(tmp);
        if (!allowedImageFormat || !isImage) {
            // On every rejection, both the temp copy and the upload item are deleted so nothing is
            // left on disk.
            tmp.delete();
            file.delete();
            getResponse().setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, JcmsUtil.glp(channel.getCurrentUserLang(), "msg.member-editor.photo.bad-format"));
            return;
        }

        // check for file size
        // (default value is 6MB)
        long maxPhotoSize = Util.toLong(channel.getProperty("upload.permission.size.member-photo"), 6000000);
        if (tmp.length() > maxPhotoSize) {
            tmp.delete();
            file.delete();
            getResponse().setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, //
                JcmsUtil.glp(channel.getCurrentUserLang(), "msg.member-editor.photo.too-large", maxPhotoSize / 1000000));
            return;
        }

        // check for exif orientation and rotate picture
        File origFileForExif = JcmsUtil.rotateFileExifOrientation(tmp);
        if (origFileForExif != null) {
            tmp.delete();
        } else {
            origFileForExif = tmp;
        }

        String photoURL = member.buildPhotoFilename(IOUtil.getExtension(origFileForExif));

        // use checkUpdate only to grant photo update
        Member update = (Member) member.getUpdateInstance();
        update.setPhoto(photoURL);
        ControllerStatus controllerStatus = update.checkUpdate(getLoggedMember());

        if (controllerStatus.hasFailed()) {
            getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN, controllerStatus.getMessage(channel.getCurrentUserLang()));
        } else {
            try {
                // Old photos are removed before the copy. performUpdate runs only after the copy
                // succeeded, so the member is never updated to point at a file that failed to
                // copy.
                member.removeAllPhotos(true);
                FileUtils.copyFile(origFileForExif, new File(channel.getRealPath(photoURL)));
                update.performUpdate(getLoggedMember());

                getResponse().setStatus(Status.SUCCESS_OK);
            } catch (IOException e) {
                logger.warn("The request cannot be processed successfully", e);
                getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            }
        }

        // Cleanup runs after both the success path and the failure path.
        origFileForExif.delete();
        file.delete();
    }

    /**
     * DELETE must be allowed using default implementation of Restlet.
     */
    @Override
    public boolean allowDelete() {
        return true;
    }

    /**
     * Interface implementation
     */
    @Override
    protected void doDelete() {

        // get member
        Member member = (Member) getData();

        // use checkUpdate only to grant photo update
        Member update = (Member) member.getUpdateInstance();
        // A null photo clears it. The same controller check as PUT must pass before any file is
        // removed.
        update.setPhoto(null);
        ControllerStatus controllerStatus = update.checkUpdate(getLoggedMember());

        if (controllerStatus.hasFailed()) {
            getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN, controllerStatus.getMessage(channel.getCurrentUserLang()));
        } else {
            member.removeAllPhotos(true);
            update.performUpdate(getLoggedMember());

            getResponse().setStatus(Status.SUCCESS_OK);
        }
    }

    /**
     * Return the file extension matching the given image content type.
     */
    private static String getImageExtension(String contentType) {
        if (contentType != null && contentType.startsWith("image/gif")) {
            return "gif";
        }
        if (contentType != null && contentType.startsWith("image/png")) {
            return "png";
        }
        return "jpg";
    }

    /**
     * Check if logged user has right to update member photo
     * 
     * @param memberToUpdate member to be updated
     * @return true if logged user can update the given member, false otherwise.
     */
    private boolean checkUpdateRight(Member memberToUpdate) {
        // Admins may update anyone. Non-admins may never update an admin. Updating oneself skips
        // the role checks. Other members require admin/users/member for stored members and
        // admin/users/dbmember for DB members.
        Member loggedMember = getLoggedMember();
        if (loggedMember == null || memberToUpdate == null) {
            return false;
        } else if (loggedMember.isAdmin()) {
            return true;
        } else if (memberToUpdate.isAdmin()) {
            return false; // cannot update an admin if logged member is not admin
        } else if (JcmsUtil.isSameId(loggedMember, memberToUpdate)) {
            // can update itself
            // otherwise if I can read a member I can modify it
            // But I can use the member editor only if I am admin/user/...
        } else if (memberToUpdate.isStored() && !loggedMember.checkAccess("admin/users/member", null)) {
            return false;
        } else if (memberToUpdate.isDBData() && !loggedMember.checkAccess("admin/users/dbmember", null)) {
            return false;
        }

        // Even when the role checks pass, the photo-upload permission applies to everyone, admins
        // included, unless this property is set to false. It defaults to true.
        if (channel.getBooleanProperty(PROP_CHECK_PHOTO_UPLOAD, true)) {
            return loggedMember.canUploadPhoto();
        } else {
            return true;
        }

    }

}
