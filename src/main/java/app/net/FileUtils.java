package app.net;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.device.AppContext;

/**
 * Files of the SDK: its data root, its cache folder, text reading and ZIP unpacking. The folders
 * are taken from AppContext when the class is first used, so the SDK sets AppContext before.
 */
public class FileUtils {
    /**
     * The SDK's data root (the application's files folder): fences, models and 3DMA data lie
     * below it.
     */
    public static String baseDir = AppContext.getAppContext().getFilesDir().getAbsolutePath();

    public static File cacheDir = AppContext.getAppContext().getCacheDir();

    /**
     * The file's text as UTF-8, or null when it can't be read.
     */
    public static String readString(File file) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(new FileInputStream(file), out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Unpacks the archive at zipPath into destDir, creating folders as needed. Files already there
     * are replaced when overwrite is set and kept otherwise. Throws UncheckedIOException when the
     * archive can't be read or a file can't be written.
     */
    public static void unzip(String zipPath, String destDir, boolean overwrite) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (overwrite || !target.exists()) {
                    target.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int count; (count = zip.read(buffer)) != -1; ) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Copies the app asset at assetPath, a file or a folder with all below it, to destPath.
     * Returns false when the asset is missing or a file can't be written.
     */
    public static boolean copyAsset(String assetPath, String destPath) {
        try {
            String[] children = AppContext.getAppContext().getAssets().list(assetPath);
            if (children == null || children.length == 0) {
                File target = new File(destPath);
                target.getParentFile().mkdirs();
                StreamUtils.copy(AppContext.getAppContext().getAssets().open(assetPath), new FileOutputStream(target));
                return true;
            }
            boolean copied = true;
            for (String child : children) {
                copied &= copyAsset(assetPath + "/" + child, destPath + "/" + child);
            }
            return copied;
        } catch (IOException e) {
            return false;
        }
    }
}
