package me.gallanex.mmrest10;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the apk named by the url to Downloads/mmrestUpdate.apk and hands it to the installer.
 */
public class AutoUpdate extends AsyncTask<String, Void, File> {

    private Context context;

    public void setContext(Context contextf) {
        context = contextf;
    }

    @Override
    protected File doInBackground(String... url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url[0]).openConnection();
            c.connect();

            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            folder.mkdirs();
            File outputFile = new File(folder, "mmrestUpdate.apk");

            InputStream is = c.getInputStream();
            FileOutputStream fos = new FileOutputStream(outputFile);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
            return outputFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk == null) {
            Ufunc_geral.mostraToast(context, "Erro ao baixar a atualização", Toast.LENGTH_LONG);
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
