import javax.microedition.lcdui.Graphics;

// ================================================================================
// TEXT RENDERER - Glyph-based text drawing using sprites as fonts
// ================================================================================
// Draws text labels and sprite slots from the layer tables in MainGameCanvas.
// Handles text style selection, text measurement, alignment and inline
// ^XX icons, plus the per-slot value table.

public class TextRenderer {

	// Restores one text layer's slot table from the backup copy.
	// originalFrames holds the starting slot values; frames is the live copy.
	public static void resetLayerCopy(int layer) {
		for (int i = MainGameCanvas.originalFrames[layer].length - 1; i >= 0; --i) {
			// Each row keeps 5 header values followed by as many extra values as column 4 says, so
			// only that prefix is copied back.
			for (int j = 5 + MainGameCanvas.originalFrames[layer][i][4] - 1; j >= 0; --j) {
				MainGameCanvas.frames[layer][i][j] = MainGameCanvas.originalFrames[layer][i][j];
			}
		}
	}

	// Delegates to MainGameCanvas.drawTextAt on the canvas graphics with no text.
	public static void showText(final int n, final int n2) {
		MainGameCanvas.drawTextAt(Graphics2.canvasGraphics, null, n, n2, false, 0, 0);
	}

	// Draws the inline icons referenced by ^XX markers in the current text.
	// Parses the text for ^ markers that reference icon frames,
	// then draws those icons on top of the regular text at computed offsets.
	//   sprite = the font glyph sprite used to compute line height and measure chars
	//   n, n2  = layout box size passed to the text layout
	//   n3, n4 = origin of the text
	//   n5     = alignment flags (bit 0 centers horizontally, bit 1 vertically)
	static void drawSpecialText(final Sprite sprite, final int n, final int n2, final int n3, final int n4, final int n5) {
		final int intValue = n;
		final int intValue2 = n2;
		// Pre-scan: find all ^XX icon references and compute layout positions
		final int[] array = parseMarkers(sprite, intValue, intValue2);
		// Run standard text layout to get line positions and char counts
		final short[] array2 = sprite.layoutText(MainGameCanvas.currentText, intValue, intValue2, MainGameCanvas.language == 8);
		// Line height = glyph baseline + spacing between lines
		final int n6 = sprite.getBaseline() + sprite.getSpacing();
		// Each entry is a triplet: icon frame, line number, x position
		for (int i = 0; i < array.length; i += 3) {
			int n7 = n3;
			int n8 = n4;
			if (array[i] != -1) {
				// Center horizontally if alignment includes center bit
				if ((n5 & 0x1) != 0x0) {
					// Shifts left by half the width recorded for the icon's line; layoutText
					// stores three shorts per line, so line k's width sits at index k*3.
					n7 -= array2[array[i + 1] * 3] >> 1;
				}
				// Center vertically if alignment includes vertical center bit
				if ((n5 & 0x2) != 0x0) {
					// Shifts up by half the text block height: line count (array2[0]) times line
					// height, minus the trailing spacing after the last line.
					n8 -= array2[0] * n6 - sprite.getSpacing() >> 1;
				}
				// Icon Y position: line offset + centering adjustment
				final int n11 = n8 + ((array[i + 1] - 1) * n6 + 7) - sprite.getCharOffset(0, 0) + (sprite.widthOf(sprite.glyphOf(65)) >> 1);
				// Draw the icon sprite frame at computed position
				MainGameCanvas.sprites[5].drawFrame(Graphics2.canvasGraphics, array[i], n7 + array[i + 2], n11, 0);
			}
		}
	}

	// Pre-scans text for ^XX icon markers and returns an array of [iconFrame, lineNum, xPixel] triplets.
	// Also modifies MainGameCanvas.currentText by stripping out the ^XX markers
	// and inserting non-breaking spaces as placeholders for icon width.
	// Called by drawSpecialText to get icon layout positions before normal text rendering.
	static int[] parseMarkers(final Sprite sprite, final int n, final int n2) {
		// Room for five icons at three values each; markers beyond the fifth would overrun this
		// array.
		final int[] array = {
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1
		};
		int n3 = 0;
		for (int i = 0; i < MainGameCanvas.currentText.length(); ++i) {
			final char char1 = MainGameCanvas.currentText.charAt(i);
			// '^' marker: 2-digit icon reference; 00, 01 and 02 map to frames 27, 26 and 25
			if (char1 == '^') {
				int nIndex = -1;
				try {
					// Reads the two characters after '^'; when fewer than two follow, substring
					// throws StringIndexOutOfBoundsException, which this catch does not handle.
					nIndex = Integer.parseInt(MainGameCanvas.currentText.substring(i + 1, i + 3));
					if (nIndex == 0) {
						nIndex = 27;
					} else if (nIndex == 1) {
						nIndex = 26;
					} else if (nIndex == 2) {
						nIndex = 25;
					}
				} catch (NumberFormatException ex) {
					nIndex = -1;
				}
				// Calculate how many space chars needed to represent the icon width
				final int frameWidth = MainGameCanvas.sprites[5].getFrameWidth(nIndex);
				// Reserves the icon width in whole tiles plus slack: a 20 px icon with 8 px tiles
				// gives 20/8 + 3 = 5 spaces; an exact multiple such as 16 gives 16/8 + 2 = 4.
				final int n4 = frameWidth / sprite.getTileWidth() + ((frameWidth % sprite.getTileWidth() == 0) ? 2 : 3);
				final int n5 = n4 * sprite.getTileWidth();
				// Replace ^XX with non-breaking spaces so layout reserves space for icon
				String s = MainGameCanvas.currentText.substring(0, i);
				for (int j = 0; j < n4; ++j) {
					s = String.valueOf(s) + '\u00a0';
				}
				// Run layout to find where this icon's line will fall
				final short[] array2 = sprite.layoutText(s, n, n2);
				// Store icon frame, target line, and X position adjusted for icon width
				array[n3] = nIndex;
				array[n3 + 1] = array2[0];
				// Icon x is the end of that last line, moved back by half the reserved width so
				// the icon sits in the middle of its placeholders.
				array[n3 + 2] = array2[array2[0] * 3] - n5 / 2;
				// Extra X adjustment in mode 17
				if (MainGameCanvas.language == 17) {
					final int[] array3 = array;
					final int n6 = n3 + 2;
					array3[n6] -= array2[(array2[0] - 1) * 3 + 2] * 2;
				}
				// Replace the ^XX in the text with the non-breaking space placeholders
				MainGameCanvas.currentText = String.valueOf(s) + MainGameCanvas.currentText.substring(i + 3);
				n3 += 3;
			} else if (char1 == '@') {
				final String substring = MainGameCanvas.currentText.substring(0, i);
			}
		}
		return array;
	}

	// Returns column 0 of a slot
	public static int getSlotType(final int n, final int n2) {
		return MainGameCanvas.frames[n][n2][0];
	}

	// When the text between two laid-out lines starts with punctuation (mode 2:
	// + ! ? : ; % $ -) or U+0E46 (mode 15), moves that leading mark and the
	// spaces after it onto the end of the previous line.
	public static void adjustWordSpacing(final int n, final short[] array, final String s, final Sprite sprite) {
		final short n2 = array[0];
		// Each line entry has 3 values, as stored by layoutText
		final int n4 = 3;
		for (int i = 0; i < n2; ++i) {
			// End offset of line i
			final int n6 = array[i * n4 + 2] + array[i * n4 + 1];
			if (i + 1 < n2) {
				// Text between the end of line i and the end of line i+1, which is the content of
				// the next line.
				final String gap = s.substring(n6, array[(i + 1) * n4 + 2] + array[(i + 1) * n4 + 1]);
				if (gap.trim().length() > 0) {
					final char char1 = gap.trim().charAt(0);
					boolean b = false;
					if (n == 2) {
						b = (char1 == '+' || char1 == '!' || char1 == '?' || char1 == ':' || char1 == ';' || char1 == '%' || char1 == '$' || char1 == '-');
					} else if (n == 15) {
						b = (char1 == '\u0e46');
					}
					if (b) {
						// Measure up to and including the mark, then skip following spaces
						int k = 0;
						int n3 = 0;
						for (int j = 0; j < gap.length(); ++j) {
							k += sprite.charWidth(gap.charAt(j));
							++n3;
							if (gap.charAt(j) == char1) {
								break;
							}
						}
						while (n3 < gap.length() && gap.charAt(n3) == ' ') {
							++n3;
						}
						// Moves the mark and its trailing spaces to the previous line, growing its
						// character count and pixel width by the measured amount.
						array[i * n4 + 2] += n3;
						array[i * n4 + 3] += k;
						final int n7 = (i + 1) * n4 + 1;
						// The next line starts that many characters later and holds that many
						// fewer characters.
						array[n7] += n3;
						final int n8 = (i + 1) * n4 + 2;
						array[n8] -= n3;
						array[(i + 1) * n4 + 3] -= k;
					}
				}
			}
		}
	}

	// Sets the active slot and table used by storeEntry and lookupEntry
	static void setCursor(final int tableIndex, final int slotIndex) {
		MainGameCanvas.textSlot = slotIndex;
		MainGameCanvas.tableIndex = tableIndex;
	}

	// Returns frames[layer][slot][col] - reads a value from the text slot table
	public static final short getSlotValue(final int n, final int n2, final int n3) {
		return MainGameCanvas.frames[n][n2][n3];
	}

	// Delegates to MainGameCanvas.drawElementAt on the canvas graphics
	public static void drawIcon(final int n, final int n2) {
		MainGameCanvas.drawElementAt(Graphics2.canvasGraphics, n, n2, 0, 0);
	}

	// Adjusts the spacing of the text styles depending on the game mode,
	// the MenuState check and level 36.
	static void updateHudCounters() {
		// Mode-specific spacing tweaks for text styles 1, 0 and 4
		if (MainGameCanvas.language == 16 || MainGameCanvas.language == 15 || MainGameCanvas.language == 11) {
			int n = 0;
			int n2 = 0;
			int n3 = 0;
			if (MainGameCanvas.language == 16) {
				n = 10;
				n2 = 10;
				n3 = 5;
			} else if (MainGameCanvas.language == 15) {
				n = 5;
				n2 = 5;
				n3 = 5;
			} else if (MainGameCanvas.language == 11) {
				n = 6;
				n2 = 0;
				n3 = 0;
			}
			MainGameCanvas.fonts[1].prepare();
			final int spacing = MainGameCanvas.fonts[1].getSpacing();
			MainGameCanvas.fonts[1].setSpacing(spacing + n);
			MainGameCanvas.fonts[0].prepare();
			final int spacing2 = MainGameCanvas.fonts[0].getSpacing();
			MainGameCanvas.fonts[0].setSpacing(spacing2 + n2);
			MainGameCanvas.fonts[4].prepare();
			final int spacing3 = MainGameCanvas.fonts[4].getSpacing();
			MainGameCanvas.fonts[4].setSpacing(spacing3 + n3);
		}
		// Re-applies the current style's spacing unchanged in modes 16 and 15
		if (MenuState.isMenuOpen()) {
			if (MainGameCanvas.language == 16 || MainGameCanvas.language == 15) {
				final int currentTextMetric = MainGameCanvas.currentStyle.getSpacing();
				MainGameCanvas.currentStyle.setSpacing(currentTextMetric - 0);
			}
		}
		// Level 36 gets extra spacing
		if (MainGameCanvas.levelId == 36 && MainGameCanvas.language != 16 && MainGameCanvas.language != 11) {
			MainGameCanvas.currentStyle.prepare();
			final int spacing4 = MainGameCanvas.currentStyle.getSpacing();
			int n4 = 2;
			if (MainGameCanvas.language == 15) {
				n4 = 12;
			}
			MainGameCanvas.currentStyle.setSpacing(spacing4 + n4);
		}
	}

	// Switches to text style 2
	public static void useBuffer2() {
		MainGameCanvas.currentStyle = MainGameCanvas.fonts[2];
	}

	// Reads a slot into out[]:
	// out[0]=x, out[1]=y, out[2]=column 5 (width), out[3]=column 6 (height)
	public static void readBounds(final int[] array, final int nIndex, final int nIndex2) {
		final short[] array2 = MainGameCanvas.frames[nIndex][nIndex2];
		array[0] = array2[2];
		array[1] = array2[3];
		array[2] = array2[5];
		array[3] = array2[6];
	}

	// Returns true if column 14 of the slot is 0 or 2
	public static boolean isVisibleSlot(final int n, final int n2) {
		final short[] array = MainGameCanvas.frames[n][n2];
		return array[14] == 0 || array[14] == 2;
	}

	// Draws a single sprite slot at its position + offsets
	public static void drawSlot(final Graphics graphics, final int n, final int n2, final boolean b, final boolean b2, final int n3, final int n4) {
		final short[] array = MainGameCanvas.frames[n][n2];
		// Column 12 must be 0 or 2 for the slot to be drawn
		final short n5 = array[12];
		if (!(n5 == 0 || n5 == 2)) {
			return;
		}
		// Column 11 holds a start tick: skip until it has passed
		final short n6 = array[11];
		// Column 11 is compared in ticks against the current time, so a positive value delays
		// drawing until that tick has passed.
		if (n6 > 0 && n6 >= Graphics2.toTicks(MainGameCanvas.stateElapsedTime)) {
			return;
		}
		Sprite sprite = null;
		final short n7 = array[5];
		// Sprite indices of 51 or more are treated as having no sprite and nothing is drawn.
		if (n7 < 51) {
			sprite = MainGameCanvas.sprites[n7];
		}
		if (sprite == null) {
			return;
		}
		// Animation and frame from columns 6,7
		int n8 = array[6];
		int n9 = array[7];
		// Alternate animation and frame at columns 8,9
		if (b) {
			n8 = array[8];
			n9 = array[9];
		}
		final int alignment = sprite.getAlignment();
		// Optional extra offsets from columns 13,14
		int n10 = n3;
		int n11 = n4;
		if (b2) {
			n10 += array[13];
			n11 += array[14];
		}
		// Draw the animation if set, otherwise the single frame
		if (n8 >= 0) {
			final int frameId = MainGameCanvas.extractFrameId(n8);
			// The frame counter wraps with the animation's frame count, so any running counter in
			// column 7 stays in range.
			sprite.drawAnim(graphics, frameId, n9 % sprite.getFrameCount(frameId), array[2] + n10, array[3] + n11, 0);
		} else if (n9 >= 0) {
			sprite.drawFrame(graphics, n9, array[2] + n10, array[3] + n11, 0);
		}
		// Restores the sprite's alignment, which a draw call may change, so other users see the
		// value it had before.
		sprite.setAlignment(alignment);
	}

	// Returns whether the slot table is enabled
	static boolean isFlagSet() {
		return MainGameCanvas.tableEnabled;
	}

	// Measures the total pixel width of a string using the current glyph style
	public static int measureText(final String s) {
		if (s == null) {
			return 0;
		}
		int n = 0;
		for (int i = 0; i < s.length(); ++i) {
			n += MainGameCanvas.currentStyle.charWidth(s.charAt(i));
			if (i < s.length() - 1) {
				n += MainGameCanvas.currentStyle.getGap();
			}
		}
		return n;
	}

	// Sets field n2 of entry n in the current slot to n3. An id not yet present
	// takes the first free entry, with both fields cleared.
	static void storeEntry(final int n, final int n2, final int n3) {
		// Each slot owns 45 shorts: 15 entries of [id, field1, field2]; field index n2 must be 1
		// or 2.
		final int n4 = MainGameCanvas.textSlot * 45;
		// When all 15 entries hold other ids, the call changes nothing.
		for (int i = 0; i < 15; ++i) {
			final int n5 = n4 + i * 3 + 0;
			final int n6 = n4 + i * 3 + n2;
			if (MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n5] == n) {
				MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n6] = (short) n3;
				break;
			}
			// An id of -1 marks a free entry; entries fill front to back, so the first -1 ends the
			// search.
			if (MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n5] == -1) {
				MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n4 + i * 3 + 0] = (short) n;
				MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n4 + i * 3 + 1] = 0;
				MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n4 + i * 3 + 2] = 0;
				// A new entry is created with both fields zero and the value n3 is not written
				// yet; a second call is needed to store it.
				break;
			}
		}
	}

	// Packs array[n2] into the bits above bit 12 of array[n] and clears array[n2].
	// Does nothing when array[n] is negative.
	public static void packStyle(final short[] array, final int n, final int n2) {
		int n3 = array[n];
		final short n4 = array[n2];
		if (n3 >= 0) {
			if (n4 > 0) {
				// Only positive values are packed; with 16-bit shorts, anything above 7 in
				// array[n2] or a large base value overflows the sign bit.
				n3 += n4 << 12;
			} else {
				n3 += 0;
			}
			array[n2] = 0;
			array[n] = (short) n3;
		}
	}

	// Computes the center of a slot's bounds.
	// Writes the bounds into array and the center (x, y) into array2.
	public static void computeCenter(final int[] array, final int[] array2, final int nIndex, final int nIndex2, final boolean b) {
		final short[] array3 = MainGameCanvas.frames[nIndex][nIndex2];
		array[0] = array3[2];
		array[1] = array3[3];
		array[2] = array[0];
		array[3] = array[1];
		MainGameCanvas.fillBounds(array, nIndex, nIndex2, b);
		// Center = midpoint of the two corners
		array2[0] = array[0] + array[2] >> 1;
		array2[1] = array[1] + array[3] >> 1;
	}

	// Calls MainGameCanvas.drawFrameAt for every slot of a layer
	public static void resetLayer(final int n) {
		for (int i = 0; i < MainGameCanvas.frames[n].length; ++i) {
			MainGameCanvas.drawFrameAt(n, i);
		}
	}

	// Draws a sprite slot using the extended column layout.
	// Column 14 gates drawing, column 13 is the start tick,
	// columns 15,16 hold optional extra offsets.
	public static void drawSlotExt(final Graphics graphics, final int n, final int n2, final boolean b, final boolean b2, final boolean b3, final int n3, final int n4) {
		final short[] array = MainGameCanvas.frames[n][n2];
		// Column 14 must be 0 or 3 for the slot to be drawn
		final short n5 = array[14];
		if (!(n5 == 0 || n5 == 3)) {
			return;
		}
		// Column 13 holds a start tick: skip until it has passed
		final short n6 = array[13];
		if (n6 > 0 && n6 >= Graphics2.toTicks(MainGameCanvas.stateElapsedTime)) {
			return;
		}
		final short n7 = array[5];
		final Sprite sprite = MainGameCanvas.sprites[n7];
		if (sprite == null) {
			return;
		}
		// Animation and frame: columns 6,7 by default, 8,9 or 10,11 as alternates
		int n8 = array[6];
		int n9 = array[7];
		if (b) {
			n8 = array[8];
			n9 = array[9];
		} else if (b2) {
			n8 = array[10];
			n9 = array[11];
		}
		final int alignment = sprite.getAlignment();
		int n10 = n3;
		int n11 = n4;
		// Add offsets from columns 15,16
		if (b3) {
			n10 += array[15];
			n11 += array[16];
		}
		// Draw the animation if set, otherwise the single frame
		if (n8 >= 0) {
			final int frameId = MainGameCanvas.extractFrameId(n8);
			sprite.drawAnim(graphics, frameId, n9 % sprite.getFrameCount(frameId), array[2] + n10, array[3] + n11, 0);
		} else if (n9 > -1) {
			sprite.drawFrame(graphics, n9, array[2] + n10, array[3] + n11, 0);
		}
		sprite.setAlignment(alignment);
	}

	// Switches to text style 4
	public static void useBuffer4() {
		MainGameCanvas.currentStyle = MainGameCanvas.fonts[4];
	}

	// Releases both copies of a layer's data
	public static void clearLayer(final int n) {
		MainGameCanvas.originalFrames[n] = null;
		MainGameCanvas.frames[n] = null;
	}

	// Fills array with the extent of a slot's animation or frame via Sprite.measureFrame
	public static void measureSlot(final int[] array, final int n, final int n2, final boolean b, final boolean b2, final int n3, final int n4) {
		final short[] array2 = MainGameCanvas.frames[n][n2];
		final short n5 = array2[5];
		int n6 = array2[7];
		int n7 = array2[6];
		// Alternate animation and frame columns
		if (b) {
			n6 = array2[9];
			n7 = array2[8];
		} else if (b2) {
			n6 = array2[11];
			n7 = array2[10];
		}
		final Sprite sprite = MainGameCanvas.sprites[n5];
		if (sprite == null) {
			return;
		}
		if (n7 >= 0) {
			final int frameId = MainGameCanvas.extractFrameId(n7);
			sprite.measureFrame(array, frameId, n6 % sprite.getFrameCount(frameId), array2[2] + n3, array2[3] + n4, 0);
		} else if (n6 > -1) {
			sprite.measureFrame(array, n6, array2[2] + n3, array2[3] + n4, 0);
		}
	}

	// Resets the slot table: every value becomes -1 except indices 1 and 2, which become 0
	static void clearTable() {
		if (MainGameCanvas.slotTable == null) {
			return;
		}
		for (int i = 0; i < MainGameCanvas.slotTable.length; ++i) {
			for (int j = 0; j < MainGameCanvas.slotTable[i].length; ++j) {
				// Only indices 1 and 2 of each row are zeroed, not the fields of every entry; all
				// ids become -1, marking entries free.
				if (j == 1) {
					MainGameCanvas.slotTable[i][j] = 0;
				} else if (j == 2) {
					MainGameCanvas.slotTable[i][j] = 0;
				} else {
					MainGameCanvas.slotTable[i][j] = -1;
				}
			}
		}
	}

	// Returns field n2 of entry n in the current slot. An id not yet present
	// takes the first free entry and 0 is returned.
	static int lookupEntry(final int n, final int n2) {
		// Returns 0 both for a new entry and when all 15 entries are taken by other ids.
		short n3 = 0;
		final int n4 = MainGameCanvas.textSlot * 45;
		for (int i = 0; i < 15; ++i) {
			final int n5 = n4 + i * 3 + 0;
			final int n6 = n4 + i * 3 + n2;
			if (MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n5] == n) {
				n3 = MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n6];
				break;
			}
			if (MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n5] == -1) {
				MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n5] = (short) n;
				MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n4 + i * 3 + 1] = 0;
				MainGameCanvas.slotTable[MainGameCanvas.tableIndex][n4 + i * 3 + 2] = 0;
				break;
			}
		}
		return n3;
	}

	// Restores a slot column from the backup copy (undoes runtime changes)
	static void restoreSlot(final int n, final int n2, final int n3) {
		MainGameCanvas.frames[n][n2][n3] = MainGameCanvas.originalFrames[n][n2][n3];
	}

	// Switches to text style 1
	public static void useBuffer1() {
		MainGameCanvas.currentStyle = MainGameCanvas.fonts[1];
	}

	// Draws a text label with word wrapping and alignment.
	//
	// s               = text (falls back to the slot's label id when empty)
	// nIndex, nIndex2 = layer and slot
	// n, n2           = extra offset
	// nIndex3, nIndex4 are passed on to Sprite.drawText
	// Slot columns: 2,3 position; 5,6 box size; 7 text style;
	// 8 alignment; 9 anchor position in a 3x3 grid (0-8)
	public static void drawLabel(final Graphics graphics, String s, final int nIndex, final int nIndex2, int n, int n2, final int nIndex3, final int nIndex4) {
		if (MainGameCanvas.language == 15 && MainGameCanvas.activeScreen != null && !MainGameCanvas.activeScreen.ready) {
			n2 += 0;
		}
		final short[] array = MainGameCanvas.frames[nIndex][nIndex2];
		// Column 13 must be 1 for the label to be drawn
		if (!(array[13] == 1)) {
			return;
		}
		// Column 12 holds a start tick: skip until it has passed
		final short n5 = array[12];
		if (n5 > 0 && n5 >= Graphics2.toTicks(MainGameCanvas.stateElapsedTime)) {
			return;
		}
		if (s == null || s.length() == 0) {
			if (array[11] >= 0) {
				s = SaveManager.getLabel(array[11]);
			}
		}
		// Position = slot position + extra offset
		int n6 = array[2] + n;
		int n7 = array[3] + n2;
		final short n8 = array[5];
		final short n9 = array[6];
		long n10 = array[9];
		final short n11 = array[7];
		short n12 = array[8];
		// null text = no label to draw
		if (s == null) {
			return;
		}
		// Resolve the anchor: n10 = Graphics anchor flags, n13/n14 = anchor X/Y
		long n13 = 0;
		long n14 = 0;
		final long n15 = n10;
		// Anchor cells 0-8 form a 3x3 grid: n10 % 3 picks the row (top, vcenter, bottom) and n10 /
		// 3 the column (left, center, right).
		switch ((int) n10) {
			case 0:
			case 3:
			case 6: {
				// These are the MIDP Graphics anchor constants TOP, VCENTER and BOTTOM; the second
				// switch ORs in LEFT, HCENTER or RIGHT.
				n10 = 16;
				n14 = n7;
				break;
			}
			case 1:
			case 4:
			case 7: {
				n10 = 2;
				n14 = n7 + (n9 >> 1);
				break;
			}
			case 2:
			case 5:
			case 8: {
				n10 = 32;
				n14 = n7 + n9;
				break;
			}
		}
		switch ((int) n15) {
			case 0:
			case 1:
			case 2: {
				n10 |= 0x4;
				n13 = n6;
				break;
			}
			case 3:
			case 4:
			case 5: {
				n10 |= 0x1;
				n13 = n6 + (n8 >> 1);
				break;
			}
			case 6:
			case 7:
			case 8: {
				n10 |= 0x8;
				n13 = n6 + n8;
				break;
			}
		}
		// Mode 17: left-anchored text is anchored on the right edge instead
		if (MainGameCanvas.language == 17 && (n10 & 0x4L) != 0x0L) {
			// Clears the LEFT bit (4) and sets RIGHT (8), with x moved to the box's right edge.
			n10 = (n10 & 0xFFFFFFFFFFFFFFFBL) | 0x8L;
			n13 = n6 + n8;
		}
		MainGameCanvas.currentText = s;
		// Select the text style by index
		if (n11 == 2) {
			useBuffer2();
		} else if (n11 == 0) {
			useBuffer0();
		} else if (n11 == 1) {
			useBuffer1();
		} else if (n11 == 4) {
			useBuffer4();
		}
		// The push and pop pair brings the style back to its saved state before this label's
		// adjustments are applied.
		MainGameCanvas.currentStyle.pushState();
		MainGameCanvas.currentStyle.popState();
		// Must run after the style is chosen, since it changes spacing on the current style.
		updateHudCounters();
		// Apply the global text offset plus the style's gap
		if (MainGameCanvas.textOffset != 0) {
			final int n16 = MainGameCanvas.textOffset + MainGameCanvas.currentStyle.getGap();
			MainGameCanvas.currentStyle.setOffset(n16);
		}
		// Save and set alignment
		final int alignment = MainGameCanvas.currentStyle.getAlignment();
		// A negative alignment is made 0, so the setAlignment below always runs.
		if (n12 < 0) {
			n12 = 0;
		}
		if (n12 >= 0) {
			MainGameCanvas.currentStyle.setAlignment(n12);
		}
		MainGameCanvas.currentText = normalizeText(MainGameCanvas.currentText, true);
		// Lay the text out in the slot's box
		final short[] layoutText = MainGameCanvas.currentStyle.layoutText(MainGameCanvas.currentText, n8, n9, MainGameCanvas.language == 8);
		// Mode 2 tighter spacing for punctuation  
		if (MainGameCanvas.language == 2) {
			adjustWordSpacing(MainGameCanvas.language, layoutText, MainGameCanvas.currentText, MainGameCanvas.currentStyle);
		}
		MainGameCanvas.currentStyle.drawText(graphics, MainGameCanvas.currentText, layoutText, (int) n13, (int) n14, nIndex3, nIndex4, (int) n10);
		// Puts back the style's alignment so the next label starts from the style's own setting.
		MainGameCanvas.currentStyle.setAlignment(alignment);
		MainGameCanvas.currentStyle.pushState();
		MainGameCanvas.currentStyle.popState();
	}

	// Enables or disables the slot table. When enabled and the table is missing
	// or smaller than n slots, allocates 45 values (15 entries of 3) per slot.
	static void setTableSize(final boolean nIsColored, final int n) {
		MainGameCanvas.tableEnabled = nIsColored;
		if (nIsColored) {
			// Grows only; a smaller request keeps the existing table. Only one table row is
			// allocated, so tableIndex must stay 0.
			if (MainGameCanvas.slotTable == null || MainGameCanvas.slotTableSize < n) {
				MainGameCanvas.slotTable = new short[1][45 * n];
				// A new table starts with every entry marked free.
				clearTable();
			}
			MainGameCanvas.slotTableSize = n;
		}
	}

	// Switches to text style 0
	public static void useBuffer0() {
		MainGameCanvas.currentStyle = MainGameCanvas.fonts[0];
	}

	// Returns the text unchanged.
	public static String normalizeText(final String s, final boolean b) {
		if (s == null) {
			return s;
		}
		return s;
	}

	// Returns the original (unpatched) value from originalFrames for comparison
	static int getBackupValue(final int n, final int n2, final int n3) {
		return MainGameCanvas.originalFrames[n][n2][n3];
	}

	// Sets frames[layer][slot][field] to value
	public static void setValue(final int n, final int n2, final int n3, final int n4) {
		MainGameCanvas.frames[n][n2][n3] = (short) n4;
	}

	// Reads every layout from the layout pack "/1": entry n is layout n, one line of 17 shorts
	// per element. originalFrames keeps them as read and frames gets a working copy of each.
	// A pack that was open before is opened again afterwards, since packs are read while open.
	static void loadLayouts() {
		final String s = Graphics2.getResourceDir();
		Graphics2.openPack("/1");
		for (int i = 0; i < MainGameCanvas.originalFrames.length; ++i) {
			final int[][] array = Graphics2.readPackTable(i);
			MainGameCanvas.originalFrames[i] = new short[array.length][];
			for (int j = 0; j < array.length; ++j) {
				MainGameCanvas.originalFrames[i][j] = new short[array[j].length];
				for (int k = 0; k < array[j].length; ++k) {
					MainGameCanvas.originalFrames[i][j][k] = (short) array[j][k];
				}
			}
			loadLayout(i);
		}
		Graphics2.closePack();
		if (s != null) {
			Graphics2.openPack(s);
		}
	}

	// Makes a fresh working copy of a layout from the copy loadLayouts read, so a screen starts
	// from the layout as shipped.
	public static void loadLayout(final int n) {
		final short[][] array = new short[MainGameCanvas.originalFrames[n].length][];
		for (int i = 0; i < array.length; ++i) {
			array[i] = new short[MainGameCanvas.originalFrames[n][i].length];
			System.arraycopy(MainGameCanvas.originalFrames[n][i], 0, array[i], 0, array[i].length);
		}
		MainGameCanvas.frames[n] = array;
	}
}
