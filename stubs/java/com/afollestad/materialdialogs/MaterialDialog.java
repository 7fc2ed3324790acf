// Stand-in for material-dialogs' MaterialDialog.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A platform Dialog built from its Builder that shows the icon, title, content, progress, custom view, check-box
 * prompt and the positive/negative buttons, and calls the button callbacks (then dismisses, as the library does
 * by default).
 */
public class MaterialDialog extends Dialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final Builder mBuilder;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        mBuilder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildContent());
        getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
    }

    private int dp(float value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private View buildContent() {
        Context ctx = getContext();
        Builder b = mBuilder;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(8));

        if (b.title != null || b.iconRes != 0) {
            LinearLayout titleRow = new LinearLayout(ctx);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            if (b.iconRes != 0) {
                ImageView icon = new ImageView(ctx);
                icon.setImageResource(b.iconRes);
                icon.setAdjustViewBounds(true);
                if (b.limitIconToDefaultSize) {
                    icon.setMaxWidth(dp(48));
                    icon.setMaxHeight(dp(48));
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = dp(16);
                titleRow.addView(icon, lp);
            }
            if (b.title != null) {
                TextView title = new TextView(ctx);
                title.setText(b.title);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextColor(b.titleColor);
                titleRow.addView(title);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(16);
            root.addView(titleRow, lp);
        }

        TextView content = null;
        if (b.content != null) {
            content = new TextView(ctx);
            content.setText(b.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.setTextColor(b.contentColor);
        }
        if (b.progress) {
            ProgressBar bar;
            if (b.progressHorizontal || !b.progressIndeterminate) {
                bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            } else {
                bar = new ProgressBar(ctx);
            }
            bar.setIndeterminate(b.progressIndeterminate);
            if (!b.progressIndeterminate) {
                bar.setMax(b.progressMax);
            }
            ColorStateList tint = ColorStateList.valueOf(b.widgetColor);
            bar.setIndeterminateTintList(tint);
            bar.setProgressTintList(tint);
            if (b.progressHorizontal || !b.progressIndeterminate) {
                if (content != null) {
                    root.addView(content);
                }
                root.addView(bar, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The label stays at 0/max because this stub has no setProgress or
                // incrementProgress, which the library's MaterialDialog offers, so neither the bar
                // nor this text ever changes after the dialog is built.
                if (!b.progressIndeterminate && b.showMinMax) {
                    TextView minMax = new TextView(ctx);
                    minMax.setText("0/" + b.progressMax);
                    minMax.setTextColor(b.contentColor);
                    minMax.setGravity(Gravity.END);
                    root.addView(minMax, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(bar, new LinearLayout.LayoutParams(dp(40), dp(40)));
                if (content != null) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = dp(24);
                    row.addView(content, lp);
                }
                root.addView(row);
            }
        } else if (content != null) {
            root.addView(content);
        }

        if (b.customView != null) {
            if (b.customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) b.customView.getParent()).removeView(b.customView);
            }
            View custom = b.customView;
            if (b.wrapCustomViewInScroll) {
                ScrollView scroll = new ScrollView(ctx);
                scroll.addView(custom);
                custom = scroll;
            }
            root.addView(custom, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (b.checkBoxPrompt != null) {
            CheckBox check = new CheckBox(ctx);
            check.setText(b.checkBoxPrompt);
            check.setTextColor(b.contentColor);
            check.setChecked(b.checkBoxPromptInitiallyChecked);
            check.setButtonTintList(ColorStateList.valueOf(b.widgetColor));
            check.setOnCheckedChangeListener(b.checkBoxPromptListener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            root.addView(check, lp);
        }

        // Only negative and positive buttons are built; the library also offers a neutral button
        // (neutralText, onNeutral), which this stub lacks even though DialogAction has NEUTRAL.
        if (b.positiveText != null || b.negativeText != null) {
            LinearLayout buttons = new LinearLayout(ctx);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            if (b.negativeText != null) {
                buttons.addView(actionButton(b.negativeText, DialogAction.NEGATIVE, b.onNegative));
            }
            if (b.positiveText != null) {
                buttons.addView(actionButton(b.positiveText, DialogAction.POSITIVE, b.onPositive));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(16);
            root.addView(buttons, lp);
        }
        return root;
    }

    private Button actionButton(CharSequence text, final DialogAction which, final SingleButtonCallback callback) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(true);
        button.setTextColor(mBuilder.widgetColor);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(mBuilder.buttonRippleColor), null,
                new ColorDrawable(Color.WHITE)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClick(MaterialDialog.this, which);
                }
                // The dialog is always dismissed after the callback; the library's
                // Builder.autoDismiss(false) can keep it open, but this stub has no such setting.
                dismiss();
            }
        });
        return button;
    }

    @Override
    public void show() {
        super.show();
        int width = getContext().getResources().getDisplayMetrics().widthPixels - dp(64);
        getWindow().setLayout(Math.min(width, dp(560)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected int titleColor = Color.BLACK;
        protected CharSequence content;
        protected int contentColor = Color.DKGRAY;
        protected int backgroundColor = Color.WHITE;
        protected int widgetColor = Color.parseColor("#009688");
        protected int buttonRippleColor = Color.LTGRAY;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected SingleButtonCallback onPositive;
        protected SingleButtonCallback onNegative;
        protected boolean progress;
        protected boolean progressIndeterminate;
        protected int progressMax;
        protected boolean showMinMax;
        protected boolean progressHorizontal;
        protected boolean cancelable = true;
        protected View customView;
        protected boolean wrapCustomViewInScroll;
        protected int iconRes;
        protected boolean limitIconToDefaultSize;
        protected CharSequence checkBoxPrompt;
        protected boolean checkBoxPromptInitiallyChecked;
        protected CompoundButton.OnCheckedChangeListener checkBoxPromptListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder contentColor(int color) {
            this.contentColor = color;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder widgetColor(int color) {
            this.widgetColor = color;
            return this;
        }

        public Builder buttonRippleColor(int color) {
            this.buttonRippleColor = color;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        /** An indeterminate or a 0..max progress bar beside (or under) the content. */
        public Builder progress(boolean indeterminate, int max) {
            this.progress = true;
            this.progressIndeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            this.showMinMax = showMinMax;
            return progress(indeterminate, max);
        }

        /** true: a horizontal bar for the indeterminate progress instead of a spinner. */
        public Builder progressIndeterminateStyle(boolean horizontal) {
            this.progressHorizontal = horizontal;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The library's customView throws IllegalStateException when content or progress is
         * already set, while this stub accepts both and stacks the custom view under them.
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapCustomViewInScroll = wrapInScrollView;
            return this;
        }

        public Builder iconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder limitIconToDefaultSize() {
            this.limitIconToDefaultSize = true;
            return this;
        }

        public Builder checkBoxPromptRes(int promptRes, boolean initiallyChecked,
                                         CompoundButton.OnCheckedChangeListener listener) {
            this.checkBoxPrompt = context.getText(promptRes);
            this.checkBoxPromptInitiallyChecked = initiallyChecked;
            this.checkBoxPromptListener = listener;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
