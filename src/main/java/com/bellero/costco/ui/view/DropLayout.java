/*
 * Puts a full-size map under a draggable pin and turns a drag of that pin into one map marker and
 * a stored coordinate. Every touch passes through dispatchTouchEvent first. A press on the pin
 * calls setStartDropView, which snapshots the pin and hides it. Moves update the shared drag
 * position, and dispatchDraw paints the snapshot there over the map. Release converts the screen
 * point to a GeoPoint, writes it into the MyLocation given to setLocation and replaces the marker
 * in RomeItemizedOverlay, so setLocation must come before any drop ends.
 */
package com.bellero.costco.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.bellero.costco.R;
import com.bellero.costco.object.MyLocation;
import com.bellero.costco.tool.BelleRoLog;

import java.util.ArrayList;

/**
 * Hosts a full-size MapView with a pin at the bottom right; dragging the pin leaves one marker
 * where it is released. Drop state and drag position are static, so every instance shares them.
 */
public class DropLayout extends FrameLayout{
	/**
	 * True from the press on the pin until release or cancel; while true, moves are consumed and
	 * dispatchDraw paints the dragged snapshot.
	 */
	private static boolean isDropStatus = false;
	/**
	 * Gate for all drag handling in dispatchTouchEvent; enableDrop and disableDrop toggle it, and
	 * isCanDrop() reads it without an instance.
	 */
	private static boolean isCanDrop = true;
	private Context mContext;

	/**
	 * Shared drag position in this layout's pixels, -1 until a drag starts; dispatchDraw uses it
	 * as the bottom centre of the snapshot.
	 */
	private static int yPos = -1;
	private static int xPos = -1;
	private MapView mMapView;
	private MyLocationOverlay mMyLocationOverlay;
	private MapEggView mFixedMapEggView;
	/**
	 * Pin snapshot taken at drag start; it stays set afterwards but is drawn only while
	 * isDropStatus is true.
	 */
	private Bitmap bitmap;
	/**
	 * Last point placed, from setLocation, the first location fix or a drop.
	 */
	private GeoPoint mGeoPoint = null;
	private RomeItemizedOverlay itemizedoverlay;
    Button mLeftButton;
    private MyLocation mMyLocation;
    boolean mMyLocationReady = false;
	public DropLayout(Context context) {
		this(context, null);
	}

	public DropLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		mMapView = new MapView(context, "YOUR_MAPS_API_KEY");
		// Added first so the pin added later is drawn above the map; filling this layout lets
		// layout pixels double as map pixels for fromPixels.
		addView(mMapView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mMyLocationOverlay = new MyLocationOverlay(context, mMapView);
		mFixedMapEggView = new MapEggView(context);
		mFixedMapEggView.setImageResource(R.drawable.duck_pin);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Puts the pin in the bottom right corner; its bounds there are the only place a drag can
		// start.
		params.gravity =  Gravity.RIGHT | Gravity.BOTTOM;
		addView(mFixedMapEggView, params);
		
		// The marker uses the pin drawable, so a dropped marker looks like the pin itself.
		itemizedoverlay = new RomeItemizedOverlay(context.getResources().getDrawable(R.drawable.duck_pin),context);
		
		mMapView.setBuiltInZoomControls(true);
		mMapView.getOverlays().add(mMyLocationOverlay);
		mMapView.getController().setZoom(12);
		mMapView.setClickable(true);
		mMapView.setEnabled(true);
	}
	
	/**
	 * Makes the map display-only, with no zoom controls, panning or taps, and zoom 12 again; the
	 * location overlay is added only if absent, so repeated calls don't stack it.
	 */
	public void setInfoMap(){
		
		mMapView.setBuiltInZoomControls(false);
		if (! mMapView.getOverlays().contains(mMyLocationOverlay))
			mMapView.getOverlays().add(mMyLocationOverlay);
		mMapView.getController().setZoom(12);
		
		mMapView.setClickable(false);
		mMapView.setEnabled(false);
	}
	
	  public void setLocation(MyLocation _myLocation){
	    	mMyLocation = _myLocation;
	    	
	    	// A stored coordinate is shown at once; otherwise the map waits for the device's first
	    	// fix.
	    	if (mMyLocation.gps_lat != MyLocation.GPS_NULL && mMyLocation.gps_lon != MyLocation.GPS_NULL ){
	    		// GeoPoint takes integer microdegrees: 25.0330 degrees becomes 25033000, and the
	    		// cast drops any further fraction.
	    		mGeoPoint =  new GeoPoint((int)(mMyLocation.gps_lat * 1E6), (int)(mMyLocation.gps_lon * 1E6));
	    		
	    		OverlayItem overlayitem_MyFavorite = new OverlayItem(mGeoPoint, "Bellero", "Here");
	    		// addOverlay clears first, so the map shows only this marker.
	    		itemizedoverlay.addOverlay(overlayitem_MyFavorite);
	    		
	    		if (! mMapView.getOverlays().contains(itemizedoverlay))
	    			mMapView.getOverlays().add(itemizedoverlay);
	    		mMapView.getController().animateTo(mGeoPoint);
	    		
	    	}
	    	else{
	    		// No marker is added on this path; the runnable centres the map on the fix and
	    		// writes it back into the MyLocation, dividing microdegrees by 1e6 (25033000 gives
	    		// 25.033).
	    		mMyLocationOverlay.runOnFirstFix(new Runnable(){
					@Override
					public void run() {
						mMapView.getController().animateTo(mMyLocationOverlay.getMyLocation());
						mGeoPoint = mMyLocationOverlay.getMyLocation();
						mMyLocation.setGPS(mGeoPoint.getLongitudeE6()/1e6, mGeoPoint.getLatitudeE6()/1e6);
					}	
	    		});
	    	}

	    }
	  
	  /**
	   * Starts location updates, which the first-fix runnable in setLocation needs before it can
	   * run.
	   */
	  public void enableMyLocation(){
		  if (mMyLocationOverlay != null ){
			  mMyLocationOverlay.enableMyLocation();
		  }
	  }
	  
	  public void disableMyLocation(){
		  if (mMyLocationOverlay != null ){
			  mMyLocationOverlay.disableMyLocation();
		  }
	  }
	  
	  /**
	   * The flag is static, so this re-enables dragging for every DropLayout but shows only this
	   * instance's pin.
	   */
	  public void enableDrop(){
		  isCanDrop = true;
		  mFixedMapEggView.setVisibility(VISIBLE);
	  }
	  
	  public void disableDrop(){
		  isCanDrop = false;
		  mFixedMapEggView.setVisibility(GONE);
	  }
	  
	  public static boolean isCanDrop(){
		  return isCanDrop;
	  }
	
	
	/**
	 * Starts a drag: sets the shared state that dispatchDraw and dispatchTouchEvent read, removes
	 * the previous marker so only one can exist, then snapshots the pin and hides it so only the
	 * moving copy shows.
	 */
	public void setStartDropView(){
		isDropStatus = true;
		// The drag starts from the pin's centre: a pin spanning top 400 to bottom 460 gives yPos
		// 430.
		yPos = mFixedMapEggView.getTop() + (mFixedMapEggView.getBottom() - mFixedMapEggView.getTop())/2;
		xPos = mFixedMapEggView.getLeft() + (mFixedMapEggView.getRight() - mFixedMapEggView.getLeft())/2;
		
		itemizedoverlay.delOverlay();
		
		mFixedMapEggView.setDrawingCacheEnabled(true);
		bitmap = Bitmap.createBitmap(mFixedMapEggView.getDrawingCache());
		
		// INVISIBLE rather than GONE keeps the pin's layout bounds, so it reappears in the same
		// corner on release.
		mFixedMapEggView.setVisibility(INVISIBLE);
	}
	
    /**
     * Sees touches before the children do, so a press on the pin never reaches the map.
     */
    @Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
    	
    	boolean consume = false;
        int action = ev.getAction(); 
 
        int x = (int) ev.getX();  
        int y = (int) ev.getY();  

        if (isCanDrop){
        
            // A drag starts only on a fresh press inside the pin while no drag is already marked
            // on it.
            if (! isDropStatus && action == MotionEvent.ACTION_DOWN && ! mFixedMapEggView.getDrop()){  
            	
            	View view = findDropView(x, y);
            	if (view == mFixedMapEggView ){
            		
            		mFixedMapEggView.setDropStatus(true);
            		setStartDropView();
            		// Consuming the press keeps the map from panning under the finger.
            		return true;
            	}
            }  

            if(isDropStatus){
            	
                // Other actions during a drag, such as extra pointers, fall through to the
                // children.
                switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // Coordinates are relative to this layout; invalidate makes dispatchDraw
                    // repaint the snapshot there.
                    xPos = x; 
                    yPos = y;  
                    invalidate();  
                    consume = true;
                break; 
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                	
                    isDropStatus = false;
                    mFixedMapEggView.setVisibility(VISIBLE);
                    mFixedMapEggView.setDropStatus(false);
                    

                    // Because the MapView fills this layout, the release point is also a map
                    // pixel, which the projection turns into microdegrees.
                    mGeoPoint = mMapView.getProjection().fromPixels((int)ev.getX(), (int)ev.getY());
                    BelleRoLog.e("Geo: " + mGeoPoint.getLatitudeE6()/1e6 + "," + mGeoPoint.getLongitudeE6()/1e6);
                    
                    // mMyLocation must already be set through setLocation; the coordinate is
                    // stored in degrees.
                    mMyLocation.setGPS(mGeoPoint.getLongitudeE6()/1e6, mGeoPoint.getLatitudeE6()/1e6);
                    OverlayItem overlayitem_MyFavorite = new OverlayItem(mGeoPoint, "Bellero", "Here");
                    
                    itemizedoverlay.addOverlay(overlayitem_MyFavorite);
                    
                    if (! mMapView.getOverlays().contains(itemizedoverlay))
                    	mMapView.getOverlays().add(itemizedoverlay);
                    
                    mMapView.invalidate();
                    
                    // the drop ends here without passing the event on
                    return false;
                }  
            }
        }

        // Outside a drag, or for actions the drag ignores, events go on to the map as usual.
        if (! consume){
        	consume = super.dispatchTouchEvent(ev);
        }
        
        return consume;
    } 
    
    /**
     * Pin image that records whether a drag is running on it; hasOne notes that a drag began since
     * the last click handled by onClick.
     */
    class MapEggView extends ImageView implements View.OnClickListener{
		private boolean mDropStatus = false;
		private boolean hasOne =false;
		public MapEggView(Context context) {
			super(context);
		}
		
		public void setDropStatus(boolean arg){
			mDropStatus=arg;
			if(mDropStatus)
				hasOne=true;
		}
		
		public boolean getDrop(){
			return mDropStatus;
		}

		/**
		 * On a click, moves the shared drag position to the clicked view's top-left corner once
		 * per started drag, then clears hasOne.
		 */
		@Override
		public void onClick(View v) {
			if(hasOne){
				hasOne=false;
				yPos = v.getTop();
				xPos = v.getLeft();
			}
			BelleRoLog.e("hasone: " + hasOne);
			
		}
    }
    
    /**
     * Hit test over direct children that returns the first MapEggView whose bounds contain the
     * point, edges included, or null; the type check skips the map, so a press elsewhere starts no
     * drag.
     */
    public View findDropView(int x, int y){

    	View mChildView = null;
    	for (int i=0; i<getChildCount(); i++){
    		mChildView = getChildAt(i);
    		if (	mChildView instanceof MapEggView && 
    				y >= mChildView.getTop() &&
    				y <= mChildView.getBottom() &&    				
    				x >= mChildView.getLeft() &&
    				x <= mChildView.getRight()
    		){
    			return mChildView;
    		}
    	}
    	return null;
    }
    
    /**
     * Removes the marker and redraws; the stored MyLocation keeps its coordinate.
     */
    public void reset(){
    	itemizedoverlay.delOverlay();
		mMapView.invalidate();
    }
    
    /**
     * Draws after the children so the snapshot floats above the map and the pin.
     */
    @Override  
    protected void dispatchDraw(Canvas canvas) {  
        super.dispatchDraw(canvas); 
        
        Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);  
        LinearGradient lg = new LinearGradient(0, 0, 0, 10, 0x00333333,0xEE000000, Shader.TileMode.CLAMP);  
        m_paint.setShader(lg);  

        if (bitmap != null && isDropStatus){  
            canvas.save(Canvas.MATRIX_SAVE_FLAG);  
            // Centres the snapshot on xPos with its bottom on yPos: a 40 by 60 bitmap with the
            // finger at (200, 300) is drawn from (180, 240), so the pin tip sits under the finger.
            canvas.drawBitmap(bitmap, xPos-bitmap.getWidth()/2, yPos-bitmap.getHeight() , m_paint);
            canvas.restore(); 
        }
    } 
    
	/**
	 * Marker overlay holding at most one item; each change ends with populate() so ItemizedOverlay
	 * rereads size() and createItem().
	 */
	public class RomeItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();
	    public RomeItemizedOverlay(Drawable defaultMarker,Context context) {
	        // boundCenterBottom anchors the marker's bottom centre on its point, matching how the
	        // dragged snapshot is drawn.
	        super(boundCenterBottom(defaultMarker));
	    }
	    
	    public void addOverlay(OverlayItem overlay) {
	    	mOverlayItems.clear();
	        mOverlayItems.add(overlay);
	        populate();
	    }
	    
	    public void delOverlay() {
	    	
	    	synchronized (mOverlayItems) { 

	    		mOverlayItems.clear();
	    		populate();
	    	}
	    }
	    
	    @Override
	    protected OverlayItem createItem(int i) {
	        return mOverlayItems.get(i);
	    }

	    @Override
	    public int size() {
	      return mOverlayItems.size();
	    }

	    /**
	     * Returning true marks taps on the marker as handled.
	     */
	    @Override
	    protected boolean onTap(int index) {
	    	BelleRoLog.e("KEN onTap:" + index);
	      return true;
	    }
	 
	}
}
