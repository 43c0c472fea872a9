/*
 * ImageView that loads a picture by file ID and shows it cropped to the shape of the
 * bg_profile_avatar drawable. setPic and setEditPic record the edit flag and ID on the view's
 * single LoadCallback, then hand the ID and callback to ImageLoader.getPicBitmap. setImageView and
 * setEditImageView scale small images up to cover the mask and centre them. They keep only the
 * pixels under the mask's opaque area, and the edit variant also paints bg_avatar_cover on top.
 */
package com.bellero.costco.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bellero.costco.R;

public class PicImageView extends ImageView {
    
    public static final int SIZE_SMALL = 0;
    public static final int SIZE_LARGE = 1;
    private Context mContext;
    /**
     * One callback per view, reused by every request, so each setPic or setEditPic overwrites its
     * ID and isEdit.
     */
    LoadCallback mLoadCallback = new LoadCallback(this);

    public PicImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public PicImageView(Context context)
    {
        this(context, null);
    }

    public PicImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    public void setNullPic() {
        mLoadCallback.setId("null");
    }
    public void setPic(String fileID) {
        // The flag is set before the fetch starts so the callback sees the mode of this request.
        mLoadCallback.isEdit = false;
        mLoadCallback.setId(fileID);
        ImageLoader.getPicBitmap(mContext, fileID, mLoadCallback);
    }
    public void setEditPic(String fileID) {
        mLoadCallback.isEdit = true;
        mLoadCallback.setId(fileID);
        ImageLoader.getPicBitmap(mContext, fileID, mLoadCallback);
    }
    
    public void setImageView (Bitmap image, int size)
    {
        try {
            Bitmap bg_avatar = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_profile_avatar);
            // Only images smaller than the mask in some dimension are scaled; larger ones are
            // drawn unscaled, centred and clipped.
            if (image.getWidth() < bg_avatar.getWidth() || image.getHeight() < bg_avatar.getHeight()) {
                float scale;
                // Taking the larger ratio makes both sides cover the mask: for a 200x200 mask and
                // a 100x50 image the ratios are 2 and 4, scale is 4, giving 400x200.
                if ((float)bg_avatar.getWidth()/image.getWidth() > (float)bg_avatar.getHeight()/image.getHeight())
                    scale = (float)bg_avatar.getWidth()/image.getWidth();
                else
                    scale = (float)bg_avatar.getHeight()/image.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                image = Bitmap.createBitmap(image, 0,0,image.getWidth(),image.getHeight(), matrix, true);
            }
            // ARGB_8888 keeps an alpha channel, which the DST_IN masking needs.
            Bitmap canvasBitmap = Bitmap.createBitmap(bg_avatar.getWidth(), bg_avatar.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(canvasBitmap);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Offsets centre the image: for the 400x200 example, x = 100 - 200 = -100 and y = 100
            // - 100 = 0, and the overflow is clipped by the canvas.
            newCanvas.drawBitmap(image, bg_avatar.getWidth()/2 - image.getWidth()/2 , bg_avatar.getHeight()/2 - image.getHeight()/2, null);
            // DST_IN keeps the already drawn image only where the mask has alpha, so the drawing
            // order (image first, mask second) matters.
            newCanvas.drawBitmap(bg_avatar, 0, 0, mPaint);
            mPaint.setXfermode(null);
            
            setImageBitmap(canvasBitmap);
        } catch (OutOfMemoryError e) {
            setImageBitmap(image);
        } catch (Exception e) {
            setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_profile_avatar));
        }
    }
    
    public void setEditImageView (Bitmap image)
    {
        try {
            Bitmap bg_avatar = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_profile_avatar);
            if (image.getWidth() < bg_avatar.getWidth() || image.getHeight() < bg_avatar.getHeight()) {
                float scale;
                if ((float)bg_avatar.getWidth()/image.getWidth() > (float)bg_avatar.getHeight()/image.getHeight())
                    scale = (float)bg_avatar.getWidth()/image.getWidth();
                else
                    scale = (float)bg_avatar.getHeight()/image.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                image = Bitmap.createBitmap(image, 0,0,image.getWidth(),image.getHeight(), matrix, true);
            }
            Bitmap canvasBitmap = Bitmap.createBitmap(bg_avatar.getWidth(), bg_avatar.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(canvasBitmap);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            newCanvas.drawBitmap(image, bg_avatar.getWidth()/2 - image.getWidth()/2 , bg_avatar.getHeight()/2 - image.getHeight()/2, null);
            newCanvas.drawBitmap(bg_avatar, 0, 0, mPaint);
            // The variable is reused for the cover drawable; SRC_ATOP draws it only where the
            // canvas already has alpha, so it stays inside the masked shape.
            bg_avatar = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_avatar_cover);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            newCanvas.drawBitmap(bg_avatar, 0, 0, mPaint);
            mPaint.setXfermode(null);
            setImageBitmap(canvasBitmap);
        } catch (OutOfMemoryError e) {
            setImageBitmap(image);
        }
    }
    

}
