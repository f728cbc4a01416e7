package app.model;

public class OverlayStyle {

    private String title;
    private String text;
    private int index;

    private int positionX;
    private int positionY;

    private String fontFile;
    private float strokeWidth;
    private float shadowX;
    private float shadowY;
    private float rotation;
    private float opacity;
    private float scaleX;
    private float scaleY;
    private float cornerRadius;
    private float lineSpacing;

    private String imagePath;
    private String backgroundPath;
    private String maskPath;
    private String textColor;

    private int alignment;

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setMaskPath(String maskPath) {
        this.maskPath = maskPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public void setShadowX(float shadowX) {
        this.shadowX = shadowX;
    }

    public void setShadowY(float shadowY) {
        this.shadowY = shadowY;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public String getText() {
        return text;
    }

    public int getPositionY() {
        return positionY;
    }

    public int getPositionX() {
        return positionX;
    }

    public String getFontFile() {
        return fontFile;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getTitle() {
        return title;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getMaskPath() {
        return maskPath;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public float getShadowX() {
        return shadowX;
    }

    public float getShadowY() {
        return shadowY;
    }

    public float getRotation() {
        return rotation;
    }

    public float getOpacity() {
        return opacity;
    }

    public int getAlignment() {
        return alignment;
    }

    public String getTextColor() {
        return textColor;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public int getIndex() {
        return index;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public void setFontFile(String fontFile) {
        this.fontFile = fontFile;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
