/*
 * Mutable bean with only the implicit no-argument constructor and a getter and setter for each
 * field, so it can be filled property by property, for example by a reflection-based JSON binder
 * that matches these names. Unset numbers read as 0 and unset strings as null, so a reader cannot
 * tell a missing value from an explicit zero.
 */
package app.model;

// One item of a saved template, as its JSON stores it
public class OverlayStyle {

    /**
     * Any int is accepted; nothing here limits type to a set of known kinds.
     */
    private int type;
    private String imagePath;
    /**
     * Fill color is an int while strokeColor is a String, so each needs its own conversion when it
     * is read.
     */
    private int color;
    /**
     * No range is enforced on alpha or strokeAlpha; callers must clamp the values themselves if
     * they need to.
     */
    private int alpha;
    private float rotation;
    private String font;
    private float letterSpacing;
    private float lineSpacing;
    private float scale;
    /**
     * width and height are floats, unlike originalWidth and originalHeight, which are Strings and
     * must be parsed before any arithmetic.
     */
    private float width;
    private float height;
    /**
     * pointX and pointY are stored as given, with no bounds check against width or height.
     */
    private float pointX;
    private float pointY;
    /**
     * alignment is free text; any string, including null, is kept unchanged.
     */
    private String alignment;
    private String strokeColor;
    private int strokeAlpha;
    private float strokeWidth;
    /**
     * The matrix is kept as one string; no parsing or format check happens in this class.
     */
    private String matrix;
    private String originalWidth;
    private String originalHeight;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getPointX() {
        return pointX;
    }

    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    public float getPointY() {
        return pointY;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getStrokeAlpha() {
        return strokeAlpha;
    }

    public void setStrokeAlpha(int strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public String getMatrix() {
        return matrix;
    }

    public void setMatrix(String matrix) {
        this.matrix = matrix;
    }

    public String getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(String originalWidth) {
        this.originalWidth = originalWidth;
    }

    public String getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(String originalHeight) {
        this.originalHeight = originalHeight;
    }
}
