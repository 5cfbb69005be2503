/*
 * Pairs an Android Button with an integer click count through plain setters and getters.
 */
package SDKList;

import android.widget.Button;

public class GameSDKLinkedList {

	private Button button;
	private int clickTime;
	
	public void setClickTime(int clickTime) {
		this.clickTime = clickTime;
	}
	public int getClickTime() {
		return clickTime;
	}
	
	public void setButton(Button button) {
		this.button = button;
	}

	public Button getButton() {
		return button;
	}
	
	/**
	 * Requires setButton to have been called first, or the null button throws
	 * NullPointerException.
	 */
	public int getButtonId(){
		return button.getId();
	}


}
