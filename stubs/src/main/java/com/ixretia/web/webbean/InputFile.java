// Stand-in for the web-bean UI framework's (server core) file input: the browser uploads the chosen file with the
// multipart form; parse takes the file the service stored for the bean's id.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.WebException;

import java.io.File;

public class InputFile extends Input {
    private File file;

    public InputFile(Context context) { super(context); }

    /** The uploaded file, or null. */
    public File getFile() { return file; }

    public void parse(Context context, Object propertyObject) throws WebException {
        Object posted = context.getParams().getParameterAsObject(getId());
        file = posted instanceof File ? (File) posted : null;
    }

    /** Deletes the uploaded file. */
    public void deleteFile() {
        if (file != null) file.delete();
        file = null;
    }

    protected String inputType() { return "file"; }
}
