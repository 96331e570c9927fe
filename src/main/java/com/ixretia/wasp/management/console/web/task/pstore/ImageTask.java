/*
 * Sends an image held in the HTTP session to the browser as a JPEG download named image.jpg, in
 * place of a normal page. If no ImageProperty is stored under the "image" attribute, the request
 * fails with a WebException.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.security.pstore.ext.ImageProperty;
import com.ixretia.web.Context;
import com.ixretia.web.Task;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Download;
import com.ixretia.web.webbean.Page;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ImageTask implements Task {

    public static final String ATTRIB_IMAGE = "image";

    public void process(Context context, Page outputPage) throws WebException {
        Object object = context.getHttpSession().getAttribute(ATTRIB_IMAGE);
        if (object != null && object instanceof ImageProperty) {
            // setLAF(1) and clearing the page leave the download bean as the only content of the
            // response.
            context.setLAF(1);
            try {
                outputPage.clear();
            } catch (java.io.IOException e) {
                throw new WebException(e);
            }

            Download download = new Download(context);
            download.setFileName("image.jpg");
            download.setContentType("image/jpeg");
            outputPage.addWebBean(download);
            // The image bytes are wrapped in memory, so nothing is read from disk.
            InputStream file = new ByteArrayInputStream(((ImageProperty) object).getImage());
            download.initialize(context, file);
        }
        else {
            throw new WebException();
        }

    }

}
