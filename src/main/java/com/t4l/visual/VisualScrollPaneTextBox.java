package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.text.HasAttributedString;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.Serializable;
import java.text.AttributedString;

import javax.swing.text.AttributeSet;

/**
 * Every text operation is forwarded to child 0, which must be a VisualTextBox; any other child
 * causes a ClassCastException.
 */
public class VisualScrollPaneTextBox extends VisualScrollPane implements 
		Fillable, 
		BackgroundFillable,
		HasAttributedString,
		HasText,
		HasMultipleFills,
		HasSelectionState {
	public static final long serialVersionUID = 3859472769775901905L;

	/* (non-Javadoc)
	 * @see com.t4l.tree.DocumentNode#cloneNode()
	 */
	@Override
	public DocumentNode cloneNode() {
		return new VisualScrollPaneTextBox(this);
	}

	public VisualScrollPaneTextBox(VisualScrollPaneTextBox original){
		super(original);
	}

	/**
	 * Returns false; the text box is not scaled proportionally.
	 */
	@Override
	public boolean scalesProportionally(){
		// Text boxes resize freely instead of keeping their aspect ratio.
		return false;
	}

	/**
	 * The horizontal scroll bar is never shown; showHorizontal is ignored.
	 * @param child
	 * @param showHorizontal
	 * @param showVertical
	 * @param cancellable
	 */
	public VisualScrollPaneTextBox(VisualTextBox child, boolean showHorizontal, boolean showVertical, Cancellable cancellable) {
		// The horizontal bar is always off; text wraps to the width.
		super(child, false, showVertical, cancellable);
		// The pane starts with the child's background, so both draw the same.
		super.setBackgroundFillActive(child.isBackgroundFillActive());
		super.setBackgroundFill(child.getBackgroundFill());
	}
	
	/**
	 * @param child
	 * @param showVertical
	 * @param cancellable
	 */
	public VisualScrollPaneTextBox(VisualTextBox child, boolean showVertical, Cancellable cancellable) {
		super(child, false, showVertical, cancellable);
		super.setBackgroundFillActive(child.isBackgroundFillActive());
		super.setBackgroundFill(child.getBackgroundFill());
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.Fillable#getFill()
	 */
	public Paint getFill() {
		return ((VisualTextBox)getChildAt(0)).getFill();
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.Fillable#setFill(java.awt.Paint)
	 */
	public void setFill(Paint paint) {
		((VisualTextBox)getChildAt(0)).setFill(paint);
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.HasSelectionState#getSelectionState()
	 */
	public Serializable getSelectionState() {
		return ((VisualTextBox)getChildAt(0)).getSelectionState();
	}

	/**
	 * Passes the selection state to the text box.
	 */
	public void setSelectionState(Object state) {
		((VisualTextBox)getChildAt(0)).setSelectionState(state);
	}

	public boolean hasSelection() {
		return ((VisualTextBox)getChildAt(0)).hasSelection();
	}
	
	public void selectAll() {
		((VisualTextBox)getChildAt(0)).selectAll();
	}
	
	public boolean isAllSelected() {
		return ((VisualTextBox)getChildAt(0)).isAllSelected();
	}
	
	@Override
	public void setBackgroundFill(Color paint) {
		// Background changes are set on both the pane and the text box so they stay alike.
		super.setBackgroundFill(paint);
		((VisualTextBox)getChildAt(0)).setBackgroundFill(paint);
	}
	
	@Override
	public void setBackgroundFillActive(boolean active){
		super.setBackgroundFillActive(active);
		((VisualTextBox)getChildAt(0)).setBackgroundFillActive(active);
	}
	
	/**
	 * Get an attributed string
	 */
	public AttributedString getAttributedString(){
		return ((VisualTextBox)getChildAt(0)).getAttributedString();
	}

	/**
	 * Returns the font of the text box
	 */
	public Font getFont(){
		return ((VisualTextBox)getChildAt(0)).getFont();
	}
	
	public int getAlignment(){
		return ((VisualTextBox)getChildAt(0)).getAlignment();
	}

	/**
	 * Sets the font of the text box
	 */
	public void setFont(Font font){
		((VisualTextBox)getChildAt(0)).setFont(font);
	}

	public void setFontBold(boolean bool) {
		((VisualTextBox)getChildAt(0)).setFontBold(bool);
	}

	public void setFontItalic(boolean bool) {
		((VisualTextBox)getChildAt(0)).setFontItalic(bool);
	}

	public void setFontStrikeThrough(boolean bool) {
		((VisualTextBox)getChildAt(0)).setFontStrikeThrough(bool);
	}

	public void setFontSuperscript(boolean bool) {
		((VisualTextBox)getChildAt(0)).setFontSuperscript(bool);
	}

	public void setFontSubscript(boolean bool) {
		((VisualTextBox)getChildAt(0)).setFontSubscript(bool);
	}

	public boolean isFontStrikeThrough() {
		return ((VisualTextBox)getChildAt(0)).isFontStrikeThrough();
	}

	public boolean isFontSuperscript() {
		return ((VisualTextBox)getChildAt(0)).isFontSuperscript();
	}

	public boolean isFontSubscript() {
		return ((VisualTextBox)getChildAt(0)).isFontSubscript();
	}

	public void setAlignment(int align) {
		((VisualTextBox)getChildAt(0)).setAlignment(align);
	}

	/**
	 * Sets the font name of the text box
	 */
	public void setFontName(java.lang.String name){
		((VisualTextBox)getChildAt(0)).setFontName(name);
	}

	/**
	 * Sets the font size of the text box
	 */
	public void setFontSize(float size){
		((VisualTextBox)getChildAt(0)).setFontSize(size);
	}

	/**
	 * Returns whether the text box font is underlined
	 */
	public boolean isFontUnderline(boolean includeHyperlink){
		return ((VisualTextBox)getChildAt(0)).isFontUnderline(includeHyperlink);
	}

	/**
	 * Sets whether the text box font is underlined
	 */
	public void setFontUnderline(boolean bool){
		((VisualTextBox)getChildAt(0)).setFontUnderline(bool);
	}

	@Override
	public synchronized void setSelected(boolean isSelected){
		// Deselecting the pane ends editing and clears the text selection, but only when the text
		// box is not itself selected.
		if(isSelected == false){
			VisualTextBox textBox = (VisualTextBox)getChildAt(0);
			if(textBox.isSelected() == false){
				textBox.setEditing(false, false);
				// -1,-1 means no selection range.
				textBox.setSelection(-1,-1);
			}
		}
		super.setSelected(isSelected);
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#getAttributes()
	 */
	public AttributeSet getAttributes() {
		return ((VisualTextBox)getChildAt(0)).getAttributes();
	}

	/**
	 * Passes the attributes to the text box.
	 */
	public void setAttributes(AttributeSet styleSet) {
		((VisualTextBox)getChildAt(0)).setAttributes(styleSet);
	}
}
