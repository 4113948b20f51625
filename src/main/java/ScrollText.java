/**
 * Shows a run of SaveManager labels, from startIndex to highId, one page of lineStep lines at a
 * time, optionally on top of a parent text that is updated and drawn first. init reads each
 * label's optional header and takes the font, line width, page height and scroll limit from layer
 * 17 slots of TextRenderer. It also splits the hold time over labels and pages. Each frame, update
 * moves to the next page when the hold time runs out or, in mode 0, on a select press, and moves
 * to the next label after the last page. After the last label the text deactivates, parks
 * scrollPos at limit, then restarts if focused or resets unless it is the active screen's parent.
 */
class ScrollText {
	/**
	 * Lines per page, shared by every instance and recomputed by each init from the page height
	 * and the font's line height.
	 */
	static int lineStep = 4;

	Sprite font = null;

	ScrollText parent = null;

	short[] charWidths = null;

	int mode = -1;
	int windowStart;
	int currentIndex;
	int lastIndex;

	/**
	 * Frames each page stays up; zero or less means only mode 0 moves on, and then only on a
	 * select press.
	 */
	int holdFrames;
	int frameCounter;
	/**
	 * First line shown on the current page, stepped by lineStep.
	 */
	int offset;

	int savedIndex;

	/**
	 * Position passed to drawing; held at 0 while ready and moved to limit once deactivated.
	 */
	int scrollPos;
	int lineWidth;

	int  limit;
	int  scrollStep;

	/**
	 * True while the text is showing; false after deactivate, when update winds the text down.
	 */
	boolean ready = false;

	boolean loaded = false;

	boolean visible = true;

	/**
	 * When set, a finished text restarts at savedIndex instead of resetting.
	 */
	boolean focused = false;

	void init(int startIndex, int highId, int delay) {
		reset();
		this.parent = null;

		mode = 0;
		windowStart = startIndex;
		currentIndex = startIndex;
		lastIndex = highId;

		String text = getString();

		// a leading '#' is followed by the mode digit and a style key
		if (text.charAt(0) == '#') {
			mode = Integer.parseInt(String.valueOf(text.charAt(1)));
			applyKey(text.charAt(2));
			text = text.substring(3, text.length());
		}

		frameCounter = 0;
		offset = 0;
		this.ready = true;
		visible = true;

		short fontId;
		short step;
		if (mode == 0) {
			// Mode 0 has no hold time, so its pages move on only on input.
			holdFrames = 0;
			fontId  = TextRenderer.getSlotValue(17, 8, 7);
			lineWidth = TextRenderer.getSlotValue(17, 8, 5);
			step  = TextRenderer.getSlotValue(17, 8, 6);
			limit           = TextRenderer.getSlotValue(17, 0, 6);
			scrollPos          = 0;
			// Integer division: maxRetries 10 gives a divisor of 5, so a limit of -100 gives a
			// scrollStep of 20; maxRetries below 2 divides by zero.
			scrollStep         = Graphics2.abs(limit) / (Settings.maxRetries * 1 / 2);
		} else {
			// With no delay, maxRetries 10 gives 50 frames; for ids 3 to 4 that is split into 25
			// per label.
			if (delay <= 0) {
				holdFrames = 5 * Settings.maxRetries;
			} else {
				holdFrames = delay;
			}
			if (highId > startIndex) {
				holdFrames /= highId - startIndex + 1;
			}
			fontId  = TextRenderer.getSlotValue(17, 12, 7);
			lineWidth = TextRenderer.getSlotValue(17, 12, 5);
			step  = TextRenderer.getSlotValue(17, 12, 6);
			limit = -TextRenderer.getSlotValue(17, 9, 5);
			scrollStep         = Graphics2.abs(limit) / (Settings.maxRetries * 1 / 2);
			scrollPos          = 0;
		}

		TextRenderer.updateHudCounters();

		font = MainGameCanvas.fonts[fontId];
		focused = false;
		charWidths = font.layoutText(text, lineWidth, 0);

		setVisible(true);

		// A page height of 60 with ascent plus descent of 20 gives 3 lines; a page shorter than
		// one line gives 0, and the division below then throws.
		lineStep = step / (font.getAscent() + font.getDescent());

		// The first layout entry is a line count, and the page count is its ceiling over lineStep:
		// 7 lines at 3 per page make 3 pages, so 25 frames become 8 per page.
		if (holdFrames > 0) {
			short valueWidth = charWidths[0] > 0 ? charWidths[0] : 1;
			int lines = (valueWidth - 1) / lineStep + 1;
			holdFrames /= lines;
		}

		loaded = true;
		GameScreens.showScreen(24);
	}

	/**
	 * Only mode 0 reads the key: '0' and '1' set two slots to 32/132 or 33/133, and other keys set
	 * only the first slot; other modes always get one fixed style.
	 */
	void applyKey(int key) {
		if (mode == 0) {
			switch (key) {
				case '0':
					TextRenderer.setValue(17, 6, 5, 32);
					TextRenderer.setValue(17, 6, 7, 0);
					TextRenderer.setValue(17, 7, 11, 132);
				break;
				case '1':
					TextRenderer.setValue(17, 6, 5, 33);
					TextRenderer.setValue(17, 6, 7, 0);
					TextRenderer.setValue(17, 7, 11, 133);
				break;
				default:
					TextRenderer.setValue(17, 6, 5, 32);
					TextRenderer.setValue(17, 6, 7, 0);
				break;
			}
		} else {
			TextRenderer.setValue(17, 11, 5, 32);
			TextRenderer.setValue(17, 11, 7, 1);
		}
	}

	/**
	 * Drops the laid-out text; draw and update do nothing until the next init.
	 */
	void reset() {
		this.font = null;
		this.charWidths = null;
		this.loaded = false;
	}

	String getString() {
		return SaveManager.getLabel(currentIndex);
	}

	/**
	 * Same label as getString, without its three-character header, for layout.
	 */
	String getDisplayText() {
		String text = SaveManager.getLabel(currentIndex);
		if (text.charAt(0) == '#') {
			text = text.substring(3, text.length());
		}
		return text;
	}

	boolean isDefaultMode() {
		return this.mode == 0;
	}

	final void setVisible(boolean visible) {
		this.visible = visible;
	}

	final boolean isActive() {
		return this.visible;
	}

	final boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * True when this text is the parent of the active screen, which keeps it loaded after it
	 * finishes.
	 */
	final boolean isCurrent() {
		return this == MainGameCanvas.activeScreen.parent;
	}

	void deactivate() {
		this.ready = false;
		this.focused = false;
	}

	void draw() {
		if (!this.loaded) {
			return;
		}
		// The parent is drawn first so this text lies over it; state 10 still draws the parent but
		// skips this text.
		if (this.parent != null) {
			this.parent.draw();
		}
		if (MainGameCanvas.currentState == 10) {
			return;
		}
		String text = getString();
		// The header key is reapplied on every frame, which overrides any style that show set.
		if (text.charAt(0) == '#') {
			applyKey(text.charAt(2));
			text = text.substring(3, text.length());
		}
		if (this.mode == 0) {
			MainGameCanvas.drawButtonsAt(Graphics2.graphics, 17, 1, 7, -1, true, 0, this.scrollPos);
			TextRenderer.drawLabel(Graphics2.graphics, text, 17, 8, 0, this.scrollPos, this.offset, lineStep);
			return;
		} else {
			MainGameCanvas.drawButtonsAt(Graphics2.graphics, 17, 10, 11, -1, false, this.scrollPos, 0);
			TextRenderer.drawLabel(Graphics2.graphics, text, 17, 12, this.scrollPos, 0, this.offset, lineStep);
		} 
	}

	void update() {
		if (!this.loaded) {
			return;
		}
		if (this.parent != null) {
			this.parent.update();
		}
		// When hidden and unfocused, the text shows again once its parent is inactive; otherwise a
		// ready text pauses here, and one that isn't ready goes on to wind down.
		if (!this.visible && !this.focused) {
			if (this.parent != null && !this.parent.isActive()) {
				setVisible(true);
			} else if (this.ready) {
				return;
			} 
		}
		TextRenderer.resetLayer(17);
		// While ready, scrollPos is clamped back to 0. Once it is not ready, scrollPos is parked
		// at limit, and then the text restarts if focused or resets if it isn't the active
		// screen's parent.
		if (this.ready) {
			if (this.mode == 0) {
				if (this.scrollPos > 0) {
					this.scrollPos = 0;
					return;
				} 
			} else if (this.scrollPos < 0) {
				this.scrollPos = 0;
				return;
			} 
		} else if (!this.ready) {
			if (this.mode == 0 && this.scrollPos < this.limit) {
				this.scrollPos = this.limit;
			} else if (this.mode == 1 && this.scrollPos > this.limit) {
				this.scrollPos = this.limit;
			} else {
				if (this.focused) {
					this.scrollPos = 0;
					this.ready = true;
					this.currentIndex = this.savedIndex;
					this.offset = this.frameCounter = 0;
				} else if (!isCurrent()) {
					reset();
					if (this.parent != null) {
						this.parent.reset();
					}
					this.parent = null;
				} 
			} 
			return;
		}
		// Time passes only in state 14 with no shop transition pending.
		if (!ShopScreen.isTransitionPending() && MainGameCanvas.currentState == 14) {
			this.frameCounter++;
		}
		if (this.frameCounter > this.holdFrames) {
			this.frameCounter = this.holdFrames;
		}
		// The page advances when its time runs out. In mode 0 with no hold time, it advances on
		// fire or a tap (touch state 5, as GameLogic's pointerState reads it).
		if ((this.holdFrames > 0 && this.frameCounter == this.holdFrames) || (this.holdFrames <= 0 && this.mode == 0 && Graphics2.getTouchState() == 5 && MenuLogic.isSelectPressed())) {
			// On input-paced pages, moving on also opens screen 16.
			if (this.holdFrames <= 0 && this.mode == 0 && (MenuLogic.isSelectPressed() || GameFlowController.isFeatureDisabled())) {
				GameScreens.showScreen(16);
			}
			// Layout is redone from the header-free text to get the current line count.
			this.charWidths = this.font.layoutText(getDisplayText(), this.lineWidth, 0);
			// Another page fits, so the text scrolls down lineStep lines and the hold starts over.
			if (this.offset + lineStep < this.charWidths[0]) {
				this.offset += lineStep;
				this.frameCounter = 0;
			} else if (this.currentIndex < this.lastIndex && this.windowStart < this.lastIndex) {
				if (this.windowStart < this.currentIndex) {
					this.windowStart = this.currentIndex;
				}
				this.windowStart++;
				this.currentIndex++;
				this.offset = 0;
				this.frameCounter = 0;
				this.charWidths = this.font.layoutText(getDisplayText(), this.lineWidth, 0);
			} else if (isCurrent()) {
				deactivate();
				MainGameCanvas.activeScreen.deactivate();
			} else {
				deactivate();
				if (this.parent != null) {
					this.parent.deactivate();
				}
			} 
		}
	}

	/**
	 * Shows one label for the given number of frames, in the style a header key of that digit
	 * picks.
	 */
	void show(int textId, int style, int frames) {
		init(textId, textId, frames);
		// Applied after init, so it replaces the header style until draw reapplies a header key.
		applyKey('0' + style);
	}

	/**
	 * True while a loaded text has no hold time, so only a key press moves it on; input meant for
	 * the game waits until then.
	 */
	boolean isBlocking() {
		return this.loaded && this.holdFrames <= 0;
	}
}
