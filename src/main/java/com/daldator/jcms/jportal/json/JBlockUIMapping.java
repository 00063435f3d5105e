package com.daldator.jcms.jportal.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Display settings of a block: its width in the grid, its css, its custom class, the alignment of
 * its portlet and its animation. Unmapped keys are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JBlockUIMapping {

	/**
	 * Width of the block on medium screens and above, out of 12 columns. A block with no size
	 * takes the whole row.
	 */
	private int gridSizeMd = 12;
	private Map<String,String> css;
	private String customClass;
	/**
	 * Value of the css justify-content property applied to the portlet of the block.
	 */
	private String horizontalAlign;
	/**
	 * Name of the animation played when the block is scrolled into view, null for none.
	 */
	private String animation;
	/**
	 * "slow", "normal" or any other value for fast.
	 */
	private String animationDuration;
	/**
	 * False when the key is absent: the animation plays only once.
	 */
	private boolean animationRepeat;

	public JBlockUIMapping() {
		super();
	}

	public int getGridSizeMd() {
		return gridSizeMd;
	}
	public void setGridSizeMd(int gridSizeMd) {
		this.gridSizeMd = gridSizeMd;
	}
	public Map<String, String> getCss() {
		return css;
	}
	public void setCss(Map<String, String> css) {
		this.css = css;
	}
	public String getCustomClass() {
		return customClass;
	}
	public void setCustomClass(String customClass) {
		this.customClass = customClass;
	}
	public String getHorizontalAlign() {
		return horizontalAlign;
	}
	public void setHorizontalAlign(String horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}
	public String getAnimation() {
		return animation;
	}
	public void setAnimation(String animation) {
		this.animation = animation;
	}
	public String getAnimationDuration() {
		return animationDuration;
	}
	public void setAnimationDuration(String animationDuration) {
		this.animationDuration = animationDuration;
	}
	public boolean isAnimationRepeat() {
		return animationRepeat;
	}
	public void setAnimationRepeat(boolean animationRepeat) {
		this.animationRepeat = animationRepeat;
	}

}
