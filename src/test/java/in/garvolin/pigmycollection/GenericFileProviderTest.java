/*
 * Checks the app's FileProvider under the in.garvolin.pigmycollection.fileprovider authority. A
 * file written to the app's files directory gets a content URI whose path begins with files.
 * Reading that URI through the ContentResolver returns the bytes written.
 */
package in.garvolin.pigmycollection;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    @Test
    public void servesAFileThroughItsContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "receipt.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("Rs. 250".getBytes());
        }
        Uri uri = FileProvider.getUriForFile(context, "in.garvolin.pigmycollection.fileprovider", file);
        // The files segment is the name that the provider's path configuration gives to the files
        // directory, followed by the file's name.
        assertEquals("content://in.garvolin.pigmycollection.fileprovider/files/receipt.txt", uri.toString());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("Rs. 250", new String(in.readAllBytes()));
        }
    }
}
