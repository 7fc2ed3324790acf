/*
 * A state view on a white background that shows a loading spinner with a message, an error or
 * no-data panel, or nothing, switched by setErrorType. init inflates view_error_layout and keeps
 * references to its parts. setErrorType makes the view visible, records the state in mErrorState
 * and shows the parts for that state. Hiding goes through the setVisibility override, which
 * records HIDE_LAYOUT on GONE, so getErrorState, isLoading and isLoadError change when any caller
 * hides the view. The loading message comes from a static text shared by every instance.
 */
package com.sina.merp.view.widget.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.sina.merp.R;
import com.sina.merp.utils.NetworkUtil;

public class EmptyLayout extends LinearLayout {

	/**
	 * State codes stored in mErrorState; isLoadError and isLoading compare against the literals 1
	 * and 2, which are NETWORK_ERROR and NETWORK_LOADING.
	 */
	public static final int HIDE_LAYOUT = 4;
	public static final int NETWORK_ERROR = 1;
	public static final int NETWORK_LOADING = 2;
	public static final int NODATA = 3;
	public static final int NODATA_ENABLE_CLICK = 5;
	public static final int NO_LOGIN = 6;
	/**
	 * Static, so changeText on one instance sets the loading message for all of them.
	 */
	private static String text;
	private CircularProgressView animProgress;
	private LinearLayout errorLayout;
	private View.OnClickListener listener;
	private int mErrorState;
	private RelativeLayout mLayout;
	private TextView tv;
	private TextView tv1;
	private TextView tv2;
	private ImageView img;
	private boolean clickEnable=true;
	/**
	 * Empty by default, which makes setTvNoDataContent clear the message.
	 */
	private String strNoDataContent="";

	private final Context context;

	private View.OnClickListener NETWORKLOADINGListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( clickEnable ){
				setErrorType(1);
				if (EmptyLayout.this.listener != null) {
					listener.onClick(v);
				}
			}
		}
	};

	private View.OnClickListener NETLOADINGListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( clickEnable ){
				setErrorType(2);
				if (EmptyLayout.this.listener != null) {
					listener.onClick(v);
				}
			}
		}
	};
	
	
    public EmptyLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public EmptyLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * A null txt is ignored, so the last non-null message stays.
     */
    public void changeText(String txt) {
        if (txt != null) {
        	text = txt;
        }
    }

    private void init() {
        // Inflated with a null root, so the XML root's layout params are not applied; addView
        // gives it default ones.
        View layoutView = View.inflate(this.context, R.layout.view_error_layout, null);
        this.errorLayout = ((LinearLayout)layoutView.findViewById(R.id.load_error_layout));
        this.tv = ((TextView)layoutView.findViewById(R.id.tv_error_layout));
        this.tv1 = ((TextView)layoutView.findViewById(R.id.txt1_error_layout));
        this.tv2 = ((TextView)layoutView.findViewById(R.id.txt2_error_layout));
        this.img = ((ImageView)layoutView.findViewById(R.id.img_error_layout));
        animProgress=(CircularProgressView)layoutView.findViewById(R.id.animProgress);
        setBackgroundColor(android.graphics.Color.WHITE);
        addView(layoutView);
    }

    /**
     * HIDE_LAYOUT is recorded both here and again through the setVisibility override.
     */
    public void dismiss() {
        mErrorState = HIDE_LAYOUT;
        setVisibility(GONE);
    }

    public int getErrorState() {
        return this.mErrorState;
    }

    public boolean isLoadError() {
        return this.mErrorState == 1;
    }

    public boolean isLoading()
    {
        return this.mErrorState == 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onSkinChanged has an empty body here, so attaching adds nothing beyond the superclass
        // behaviour.
        onSkinChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void onSkinChanged() {
    	
    }

    public void setErrorMessage(String msg)
    {
        tv.setText(msg);
    }

    /**
     * The view is made visible before the switch, so an unknown errType shows the panel as it is
     * and leaves mErrorState unchanged; HIDE_LAYOUT hides it again.
     */
    public void setErrorType(int errType ){
        setVisibility(VISIBLE);
        switch (errType) {
            default:
            	break;
            case NODATA:
                mErrorState = NODATA;
                errorLayout.setVisibility(VISIBLE);
                animProgress.setVisibility(GONE);
                tv.setVisibility(GONE);
                // tv is hidden in this state, but its text is still replaced, so a later loading
                // state with no static message shows this no-data text.
                setTvNoDataContent();
                clickEnable=true;
                
                break;
            case NODATA_ENABLE_CLICK:
                mErrorState = NODATA_ENABLE_CLICK;
                errorLayout.setVisibility(VISIBLE);
                animProgress.setVisibility(GONE);
                tv.setVisibility(GONE);
                setTvNoDataContent();
 
                clickEnable=true;
            	break;
                
            case NETWORK_LOADING:
                mErrorState = NETWORK_LOADING;
                animProgress.setVisibility(VISIBLE);
                // The animation starts each time this state is set; the message text and its color
                // change only when the static text is non-null.
                animProgress.startAnimation();
                if (text != null) {
                	tv.setText(text);
                	tv.setTextColor( getResources().getColor(R.color.dk_block_text) );
                }
                tv.setVisibility(VISIBLE);
                errorLayout.setVisibility(GONE);
                clickEnable=false;
                break;
                
            case NETWORK_ERROR:
                mErrorState = NETWORK_ERROR;
                boolean bNetworkState = NetworkUtil.isNetworkAvailable();
                if( bNetworkState ) {
                }
                tv.setVisibility(GONE);
                errorLayout.setVisibility(VISIBLE);
                animProgress.setVisibility(GONE);                               
                // Restores clickEnable after the loading state set it to false.
                clickEnable=true;
                break;
                
            case HIDE_LAYOUT:
                // Goes through the override, which records HIDE_LAYOUT.
                setVisibility(GONE);
                break;
        }
        
    }

    public void setNoDataContent(String noDataContent)
    {
    	strNoDataContent=noDataContent;
    }

    public void setOnLayoutClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * Leaves tv showing exactly strNoDataContent; the empty default clears it.
     */
    public void setTvNoDataContent(){
        if( !strNoDataContent.equals("") ){
        	tv.setText(strNoDataContent);
        }else{
        	tv.setText("");
        }
    }

    /**
     * Any GONE, whether from dismiss, setErrorType or an outside caller, records HIDE_LAYOUT;
     * other visibilities leave mErrorState as it is, so INVISIBLE keeps the previous state.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == GONE) {
        	mErrorState =HIDE_LAYOUT;
        }
        super.setVisibility(visibility);
    }
}
