/*
 * Collects search criteria: sex, a picture choice, an age band, and optional name and lineID text.
 * Pressing the start button packs them into a SearchConditionObject sent to SearchResultActivity.
 * The radio and spinner listeners only store choices in the sex, pic and age fields, which are
 * read when the start button is pressed.
 */
package com.bellero.costco.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.bellero.costco.R;
import com.bellero.costco.SearchResultActivity;
import com.bellero.costco.object.SearchConditionObject;

public class SearchView extends RelativeLayout implements View.OnClickListener {

    private RadioButton mSex0,mSex1,mSex2,mPic0,mPic1;
    private EditText mUserName, mLineID;
    private Button mStartSearchButton;
    private Spinner mSpinner;
    /**
     * Static and shared; it is used to start the results screen and run its transition.
     */
    static Activity _context;
    static SearchView mSearchView;

    /**
     * Defaults used until a choice is made: sex code 1, pic 0 and the first age band. They are not
     * read from the widgets' initially checked state.
     */
    int sex=1, pic=0, age=0;
    /**
     * Parallel arrays indexed by spinner position. Position 2 searches "30" to "40", and the last
     * position spans "0" to "120".
     */
    String[] mStartAge = new String[]{"10", "20", "30", "40", "50", "0"};
    String[] mEndAge = new String[]{"20", "30", "40", "50", "120", "120"};

	/**
	 * Same shared-instance pattern as the profile view: `_context` follows the latest caller, and
	 * another Activity gets a view of its own, so a finished Activity is not kept.
	 */
	public static SearchView getInstance(Activity context){	
		_context = context;
    	if(mSearchView==null || mSearchView.getContext()!=context)
    		mSearchView = new SearchView(context);	
    	return mSearchView;
    }

    public SearchView(Context context) {
        super(context);
        LayoutInflater mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutInflater.inflate(R.layout.view_search, this, true);
        
        mSex0  = (RadioButton) findViewById(R.id.sex0);
        mSex1  = (RadioButton) findViewById(R.id.sex1);
        mSex2  = (RadioButton) findViewById(R.id.sex2);
        mPic0 = (RadioButton) findViewById(R.id.pic_0);
        mPic1 = (RadioButton) findViewById(R.id.pic_1);

        mUserName = (EditText) findViewById(R.id.search_username);
        mLineID = (EditText) findViewById(R.id.search_lineID);
        mStartSearchButton = (Button) findViewById(R.id.search_start);

        mSpinner = (Spinner) findViewById(R.id.search_spinner);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position is used directly as the index into both age arrays.
                age = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                age = 0;
            }
        });

        mStartSearchButton.setOnClickListener(this);
        mSex0.setOnClickListener(this);
        mSex1.setOnClickListener(this);
        mSex2.setOnClickListener(this);
        mPic0.setOnClickListener(this);
        mPic1.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each radio button maps to a code: sex0, sex1 and sex2 give 1, 2 and 3, and pic_0 and
        // pic_1 give 0 and 1.
        switch(v.getId()){
            case R.id.sex0:
                sex = 1;
                break;
            case R.id.sex1:
                sex = 2;
                break;
            case R.id.sex2:
                sex = 3;
                break;
            case R.id.pic_0:
                pic = 0;
                break;
            case R.id.pic_1:
                pic = 1;
                break;
            case R.id.search_start:
                SearchConditionObject mConditionObject = new SearchConditionObject();
                // pic 0 becomes true and pic 1 becomes false.
                mConditionObject.pic = pic==0;
                mConditionObject.s_age = mStartAge[age];
                mConditionObject.e_age = mEndAge[age];
                mConditionObject.sex = String.valueOf(sex);
                // An empty box leaves userName or lineID at the object's default.
                if(mUserName.getText().length()>0)mConditionObject.userName = mUserName.getText().toString();
                if(mLineID.getText().length()>0)mConditionObject.lineID = mLineID.getText().toString();
                Intent mIntent = new Intent(_context, SearchResultActivity.class);
                // Passed as an Intent extra, so SearchConditionObject must be Serializable or
                // Parcelable for this call to compile.
                mIntent.putExtra("SearchCondition", mConditionObject);
                _context.startActivity(mIntent);
                _context.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
        }
    }
}
