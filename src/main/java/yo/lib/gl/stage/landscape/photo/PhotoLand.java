package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.AppHost;
import app.render.BaseTexture;
import app.render.GlRenderer;
import app.render.TextureLoadTask;
import app.render.TextureManager;
import app.render.TextureRegion;
import app.render.TextureSprite;
import app.task.ThreadTask;

import rs.lib.mp.RsError;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.LazyLoadTask;
import rs.lib.mp.task.LoadTask;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

/**
 * The land of a photo view: the view's photo, drawn only where its mask is opaque, so that the
 * sky the view draws behind it shows through the rest. The photo and the mask are the files
 * photo.jpg and mask.png of the landscape, with the view's id and "_" before their names for a
 * view other than the default one (night_photo.jpg). A landscape of the landscape server
 * downloads them into its folder, a landscape in a zip file or behind a content URI has them
 * unpacked into the cache, a folder landscape has them. The preload task loads both textures and
 * the mask's pixels, which tell where the land is (getMaskBitmap8); the photo shows once they are
 * loaded. With parallax enabled, the view's land parallax radius is PARALLAX_RADIUS of its size.
 */
public class PhotoLand extends LandPart {
    /** A share of the view's width and height. */
    public static final float PARALLAX_RADIUS = 0.02f;

    private BaseTexture myPhotoTexture;
    private BaseTexture myMaskTexture;
    private TextureSprite myPhotoSprite;
    private TextureSprite myMaskSprite;
    private Bitmap myMaskBitmap;
    private boolean myIsParallaxEnabled;

    public PhotoLand(String name) {
        super(name);
    }

    public DisplayObject getPhotoSprite() {
        return myPhotoSprite;
    }

    public Bitmap getMaskBitmap8() {
        return myMaskBitmap;
    }

    /** Whether the landscape has a parallax map for the view. */
    public boolean haveParallaxTexture() {
        // Uses the view's own file name, night_parallax-style for a non-default view.
        return new File(findLocalDir(), viewFileName(LandscapeInfo.PARALLAX_MAP_FILE_NAME)).isFile();
    }

    public void setParallaxEnabled(boolean value) {
        if (myIsParallaxEnabled == value) {
            return;
        }
        myIsParallaxEnabled = value;
        // Disabling sets the radius to 0 rather than leaving the old one.
        float radius = value ? PARALLAX_RADIUS : 0;
        getView().setLandParallaxRadiusVector(radius, radius);
    }

    private String viewFileName(String name) {
        String viewId = getView().getInfo().getId();
        // "photo.jpg" of view "night" gives "night_photo.jpg". With a null id the name is kept as
        // is.
        return viewId != null ? viewId + "_" + name : name;
    }

    /** Where the view's files are, or are put when they are downloaded or unpacked. */
    private File findLocalDir() {
        LandscapeInfo info = getLandscape().info;
        String id = info.getId();
        // In order: a remote landscape uses its download folder, and a local folder is used as it
        // is. Anything else, a zip file or content URI, gets a cache folder named by the id's hash
        // in hex: a hash of 255 gives "landscape/ff".
        if (LandscapeInfo.isRemote(id)) {
            return PhotoLandscapeView.getLandscapeDirForRemoteLandscape(id);
        }
        String path = info.getLocalPath();
        if (path != null && new File(path).isDirectory()) {
            return new File(path);
        }
        return new File(AppHost.getInstance().getContext().getCacheDir(), "landscape/" + Integer.toHexString(id.hashCode()));
    }

    @Override
    protected LoadTask doCreatePreloadTask() {
        // Once the textures are loaded there is nothing to preload.
        if (myPhotoTexture != null) {
            return null;
        }
        PhotoLandscapeView view = (PhotoLandscapeView) getView();
        LandscapeInfo info = getLandscape().info;
        String id = info.getId();
        File dir = findLocalDir();
        CompositeTask task = new CompositeTask();
        task.setName("PhotoLand preload, view=" + view.name);
        if (LandscapeInfo.isRemote(id)) {
            // The photo and then the mask are downloaded into the remote landscape's folder.
            task.add(view.createFileDownloadTask(LandscapeInfo.PHOTO_FILE_NAME), false, "successive");
            task.add(view.createFileDownloadTask(LandscapeInfo.MASK_FILE_NAME), false, "successive");
        } else if (info.getLocalPath() == null || !new File(info.getLocalPath()).isDirectory()) {
            task.add(new UnpackTask(info, dir, viewFileName(LandscapeInfo.PHOTO_FILE_NAME), viewFileName(LandscapeInfo.MASK_FILE_NAME)), false, "successive");
        }
        // Made only when reached, so the files are read only after the download or unpack before
        // it has finished.
        task.add(new LazyLoadTask(getLandscape().getThreadController(), () -> createTexturesTask(dir)), false, "successive");
        return task;
    }

    private LoadTask createTexturesTask(File dir) {
        GlRenderer renderer = getYostage().getRenderer();
        String maskPath = new File(dir, viewFileName(LandscapeInfo.MASK_FILE_NAME)).getAbsolutePath();
        BaseTexture photo = renderer.loadTextureFromFile(new File(dir, viewFileName(LandscapeInfo.PHOTO_FILE_NAME)).getAbsolutePath(), false, TextureManager.FILTER_LINEAR);
        BaseTexture mask = renderer.loadTextureFromFile(maskPath, false, TextureManager.FILTER_LINEAR);
        MaskBitmapTask maskBitmapTask = new MaskBitmapTask(maskPath);
        CompositeTask task = new CompositeTask();
        task.setName("PhotoLand textures, dir=" + dir);
        task.add(new TextureLoadTask(photo), false, "successive");
        task.add(new TextureLoadTask(mask), false, "successive");
        task.add(maskBitmapTask, false, "successive");
        task.onFinishSignal.add(e -> {
            // On failure, or if the part was disposed while loading, the new textures are freed
            // and no content is set.
            if (!task.isSuccess() || isDisposed) {
                photo.dispose();
                mask.dispose();
                return;
            }
            setContent(photo, mask, maskBitmapTask.getResult());
        });
        return task;
    }

    private void setContent(BaseTexture photo, BaseTexture mask, Bitmap maskBitmap) {
        myPhotoTexture = photo;
        myMaskTexture = mask;
        myMaskBitmap = maskBitmap;
        myMaskSprite = new TextureSprite(new TextureRegion(mask, null));
        myMaskSprite.name = "mask";
        // Drawn only as the photo's mask.
        myMaskSprite.setVisible(false);
        myPhotoSprite = new TextureSprite(new TextureRegion(photo, null));
        myPhotoSprite.name = "photo";
        myPhotoSprite.mask = myMaskSprite;
        // When not attached yet, doAttach shows the content later.
        if (isAttached) {
            showContent();
        }
    }

    private void showContent() {
        // Does nothing before the textures are loaded or once the photo is shown, so attaching
        // again adds nothing twice.
        if (myPhotoSprite == null || myPhotoSprite.parent != null) {
            return;
        }
        Container container = getContentContainer();
        // The mask at 0 and the photo at 1 keep both below the rest of the container's content.
        container.addChildAt(myMaskSprite, 0);
        container.addChildAt(myPhotoSprite, 1);
        // The view is marked ready to transform only once the photo is shown.
        getView().setReadyToTransform(true);
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        showContent();
    }

    @Override
    protected void doDispose() {
        // The mask texture is set only together with the photo's, so this check covers both.
        if (myPhotoTexture != null) {
            myPhotoTexture.dispose();
            myMaskTexture.dispose();
            myPhotoTexture = null;
            myMaskTexture = null;
        }
        super.doDispose();
    }

    /** Decodes the mask's pixels on a thread of its own. */
    private static class MaskBitmapTask extends ThreadTask<Bitmap> {
        private final String myPath;

        MaskBitmapTask(String path) {
            myPath = path;
        }

        @Override
        protected void doRun() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ALPHA_8 keeps only the alpha channel, one byte a pixel.
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            Bitmap bitmap = BitmapFactory.decodeFile(myPath, options);
            // decodeFile gives null when the file is missing or cannot be decoded.
            if (bitmap == null) {
                myThreadError = new RsError("error", "Can't decode the mask", myPath);
            } else {
                setResult(bitmap);
            }
        }
    }

    /** Unpacks the named files of a zip landscape (a file or a content URI) into a folder, on a thread of its own. */
    private static class UnpackTask extends ThreadTask<Void> {
        private final LandscapeInfo myInfo;
        private final File myDir;
        private final List<String> myNames;

        UnpackTask(LandscapeInfo info, File dir, String... names) {
            myInfo = info;
            myDir = dir;
            myNames = Arrays.asList(names);
        }

        @Override
        protected void doRun() {
            InputStream in = null;
            try {
                String path = myInfo.getLocalPath();
                in = path != null ? new FileInputStream(path)
                        : AppHost.getInstance().getContext().getContentResolver().openInputStream(Uri.parse(myInfo.getId()));
                ZipInputStream zip = new ZipInputStream(in);
                List<String> missing = new ArrayList<>(myNames);
                myDir.mkdirs();
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // remove is false for an entry not asked for, or one already written, so only
                    // the first entry of each wanted name is written.
                    if (!missing.remove(entry.getName())) {
                        continue;
                    }
                    try (OutputStream out = new FileOutputStream(new File(myDir, entry.getName()))) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                // Files that were found stay written even when others are missing.
                if (!missing.isEmpty()) {
                    myThreadError = new RsError("error", "Missing zip entry", missing.toString());
                }
            } catch (IOException | SecurityException e) {
                myThreadError = new RsError("error", "Can't unpack the landscape", e.toString());
            } finally {
                // Closing the source stream also ends the zip stream read from it.
                IoUtils.closeSilently(in);
            }
        }
    }
}
