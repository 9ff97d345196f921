/*
 * Shows an icon, identified by a code string, in an image view whose drawing is delegated to a
 * helper that is looked up through the router and kept in a static field. Layout attributes give
 * the code, size and normal and pressed colours, which are applied at construction. Later changes
 * go through setSvg or setSvgWithPressed, which update the stored code only when the helper
 * reports success, and which also pass the code to IconContentDescriber. getIconPaint supplies
 * icon-font text paints, shared per font path on the main thread and built fresh on other threads.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdanor.core.log.Logger;
import com.valdanor.deliver.R;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.c.IconContentDescriber;
import com.valdanor.router.ModuleService;
import com.valdanor.router.Router;

import java.util.Map;
import java.util.WeakHashMap;

public class IconSVGView extends AppCompatImageView {
	/**
	 * Keyed by font path and shared by all instances; only getMainThreadIconPaint reads or fills
	 * it.
	 */
	private static Map<String, TextPaint> iconPaintCache = new WeakHashMap<>();
	private String svgCodeStr;
	/**
	 * Forces getMainThreadIconPaint onto the default font path, even when a subclass overrides
	 * getIconFontPath.
	 */
	private boolean useNormalSvg = false;

	private float fontSize;
	private String normalColor;
	private String pressedColor;

	public IconSVGView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs);
	}

	public IconSVGView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Set before the null check, so construction without attributes still gets it.
		setScaleType(ImageView.ScaleType.CENTER);
		if (attrs == null) {
			return;
		}
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconSVGView);
		if (typedArray != null) {
			ColorStateList colorStateList = typedArray.getColorStateList(R.styleable.IconSVGView_svg_color);
			pressedColor = typedArray.getString(R.styleable.IconSVGView_svg_pressed_color);
			if (colorStateList != null) {
				// Colours are kept as strings from colorToHex; a colour of 0 becomes null.
				normalColor = colorToHex(colorStateList.getDefaultColor());
				// An explicit pressed-colour string takes priority over the colour list's pressed
				// state.
				if (TextUtils.isEmpty(pressedColor)) {
					pressedColor = colorToHex(colorStateList.getColorForState(new int[]{android.R.attr.state_pressed}, 0));
				}
			}

			// The default of 10 is taken as pixels.
			fontSize = typedArray.getDimensionPixelSize(R.styleable.IconSVGView_svg_font_size, 10);
			svgCodeStr = typedArray.getString(R.styleable.IconSVGView_svg_code);

			useNormalSvg = typedArray.getBoolean(R.styleable.IconSVGView_svg_use_normal, false);

			typedArray.recycle();
		}
		// Runs even when no code attribute was given; a failure is only logged.
		boolean setResult = setSvgWithPressed(svgCodeStr, fontSize, normalColor, pressedColor);
		if (!setResult) {
			Logger.e("Pdd.IconSVGView", "set SVG resource failed with svgCode = " + svgCodeStr + ", fontSize = " + fontSize + ", normalColor = " + normalColor + ", pressedColor = " + pressedColor + ", SVGHelper is null ? :" + (svgHelper == null));
		}
		IconContentDescriber.setIconDescription(svgCodeStr, getRootView());
	}

	public boolean setSvgCode(String svgCode) {
		// The same code as the last successful one returns true without calling the helper.
		// Otherwise the stored size and normal colour are reused and no pressed colour is passed.
		if (TextUtils.equals(svgCode, svgCodeStr)) {
			return true;
		}
		return setSvg(svgCode, fontSize, normalColor);
	}

	/**
	 * @param svgCode     icon code
	 * @param size        font size
	 * @param colorString color string
	 * @return true if set success
	 */
	public boolean setSvg(String svgCode, float size, String colorString) {
		return setSvgWithPressed(svgCode, size, colorString, null);
	}

	public boolean setSvgWithPressed(String svgCode, float size, String colorString, String pressedColor) {
		// Runs before the helper call, so the description changes even when setting the icon
		// fails.
		IconContentDescriber.setIconDescription(svgCode, getRootView());
		IconSVGHelper helper = getSVGHelper();
		// Without a helper the call fails, and svgCodeStr keeps the previous code.
		boolean result = helper != null && helper.setSVG(this, svgCode, size, colorString, pressedColor);
		if (result) {
			svgCodeStr = svgCode;
		}
		return result;
	}

	public void setUseNormalSVG(boolean pUse) {
		useNormalSvg = pUse;
	}

	public interface IconSVGHelper extends ModuleService {
		String TAG = "IconSVGView.IconSVGHelper";

		boolean setSVG(IconSVGView iconSVGView, String svgCode, float size, String color, String pressedColor);

		boolean setSVG(IconSVGView iconSVGView, int svgResId, float size, int color, int pressedColor);
	}

	public static IconSVGHelper svgHelper;

	private static IconSVGHelper getSVGHelper() {
		// A missing route leaves the field null, so the lookup is retried on every call until a
		// route exists.
		if (svgHelper == null) {
			Logger.i("Pdd.IconSVGView", "getSVGHelper helper==null");
			if (Router.hasRoute(IconSVGHelper.TAG)) {
				Logger.i("Pdd.IconSVGView", "getSVGHelper has router");
				svgHelper = Router.build(IconSVGHelper.TAG).getModuleService(IconSVGHelper.class);
			}
		}
		return svgHelper;
	}

	public TextPaint getIconPaint() {
		boolean async = AbTestManager.getAbTest().isFlowControl("ab_personal_async_load_view_5440",
				true);
		if (!async) {
			return getMainThreadIconPaint();
		}
		// Off the main thread, the shared cache is bypassed and a new paint is built per call,
		// from getIconFontPath regardless of useNormalSvg.
		boolean mainThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
		if (mainThread) {
			return getMainThreadIconPaint();
		}
		TextPaint textPaint = new TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.LINEAR_TEXT_FLAG);
		// A font that fails to load leaves the default typeface, and the exception is dropped.
		try {
			Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), getIconFontPath());
			if (typeFace != null) {
				textPaint.setTypeface(typeFace);
			}
		} catch (Exception e) {
			//do nothing
		}
		textPaint.setStyle(android.graphics.Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		return textPaint;
	}

	private TextPaint getMainThreadIconPaint() {
		String fontPath = getIconFontPath();
		if (useNormalSvg) {
			fontPath = "iconfont/iconfont.ttf";
		}
		TextPaint paint = SafeCollections.get(iconPaintCache, fontPath);
		// A paint whose font failed to load is still cached, so later calls reuse it with the
		// default typeface.
		if (paint == null) {

			paint = new TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.LINEAR_TEXT_FLAG);
			try {
				Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), fontPath);
				if (typeFace != null) {
					paint.setTypeface(typeFace);
				}
			} catch (Exception e) {
				Logger.e("Pdd.IconSVGView", SafeCollections.getMessage(e));
			}
			paint.setStyle(android.graphics.Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			SafeCollections.put(iconPaintCache, fontPath, paint);
		}
		return paint;
	}


	/**
	 * 颜色到16进制
	 */
	public static String colorToHex(final int color) {
		// Returns null for 0. Otherwise it builds "#" followed by alpha, red, green and blue as
		// two hex digits each; for example, 0xFF336699 gives "#ff336699".
		if (color == 0) {
			return null;
		}

		StringBuilder buf = new StringBuilder();

		String alphaStr = Integer.toHexString(Color.red(color));
		String rStr = Integer.toHexString(Color.green(color));
		String gStr = Integer.toHexString(Color.blue(color));
		String bStr = null;

		// A six-digit hex form means alpha is 0 and red is at least 0x10; alpha is then written as
		// "FF", so 0x336699 gives "#FF336699". Smaller alpha-0 values are written with alpha "00".
		if (SafeCollections.length(Integer.toHexString(color)) == 6) {
			bStr = "FF";
		} else {
			bStr = Integer.toHexString(Color.alpha(color));
		}

		// Pads single-digit channels, for example 0x5 becomes "05".
		if (SafeCollections.length(alphaStr) == 1) {
			alphaStr = "0" + alphaStr;
		}

		if (SafeCollections.length(rStr) == 1) {
			rStr = "0" + rStr;
		}

		if (SafeCollections.length(gStr) == 1) {
			gStr = "0" + gStr;
		}

		if (SafeCollections.length(bStr) == 1) {
			bStr = "0" + bStr;
		}

		return buf.append("#").append(bStr).append(alphaStr).append(rStr).append(gStr).toString();
	}

	public String getNormalColor() {
		return normalColor;
	}

	public String getSvgCodeStr(){
        return svgCodeStr;
    }
    
	/**
	 * Subclasses may override this to use another font asset; both paint paths read it.
	 */
	protected String getIconFontPath() {
		return "iconfont/iconfont.ttf";
	}

}
