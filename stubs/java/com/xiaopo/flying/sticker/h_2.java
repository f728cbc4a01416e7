// Stand-in for the sticker view library: the common parent of text and bitmap stickers.
package com.xiaopo.flying.sticker;

public abstract class h_2 extends Sticker {
}
