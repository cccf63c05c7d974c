package cft.isd.ui.view.impl.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

/**
 * Набор изображений для кнопки
 */
public class ButtonImgBundle {
    /**
     * Стандартное количество состояний
     */
    private static final int STATES = 4;

    /**
     * Vertical strip of state images stacked from top to bottom.
     */
    protected Image img;
    /**
     * Размер набора. Высота img делится на этот размер, по кратному смещению
     * извлекается часть изображения для нужного состояния.
     */
    protected int size;
    /**
     * Ширина изображения
     */
    protected int width;
    /**
     * Высота изображения одного состояния
     */
    protected int height;
    /**
     * "Спектр" цвета. Каждый элемент соответствует своему состоянию:
     * 0 - нормальное, 1 - активация, 2 - нажатие, 3 - блокировка
     */
    protected Color[] colors;

    public ButtonImgBundle() {
        this(null);
    }

    public ButtonImgBundle(Image img) {
        this(img, 1);
    }

    /**
     * A bundle size of 0 or less becomes 1. Integer division gives the height of one state, for
     * example a 120 px image with size 4 gives 30 px per state. With a null image, width and
     * height stay 0.
     */
    public ButtonImgBundle(Image img, int bundleSize) {
        this.img = img;
        this.size = bundleSize > 0 ? bundleSize : 1; //1 по умолчанию
        if (this.img != null) {
            this.width = this.img.getWidth(null);
            this.height = this.img.getHeight(null) / this.size;
        }
        colors = new Color[STATES];
    }

    public Image getImage() {
        return img;
    }

    public Dimension getSize() {
        return new Dimension(width, height);
    }

    /**
     * Смещение по оси Y до первого пикселя, с которого начинается изображение
     */
    public int getNormalShift() {
        return 0;
    }

    public Color getNormalColor() {
        return colors[0];
    }

    public int getHoverShift() {
        return getStateShift(1);
    }

    public Color getHoverColor() {
        return colors[1];
    }

    public int getPressedShift() {
        return getStateShift(2);
    }

    public Color getPressedColor() {
        return colors[2];
    }

    public int getLockedShift() {
        return getStateShift(3);
    }

    public Color getLockedColor() {
        return colors[3];
    }

    /**
     * Copies at most 4 colours and ignores the rest. With fewer, the later states keep their
     * previous colour, which is null at first.
     */
    public void setColors(Color[] colors) {
        System.arraycopy(colors, 0, this.colors, 0, Math.min(colors.length, 4));
    }

    /**
     * States beyond the strip reuse its last image. With height 30 and size 2, hover gives
     * 30*min(1,1)=30 and pressed gives 30*min(2,1)=30. With size 1 every state gives 0.
     */
    private int getStateShift(int index) {
        return height * Math.min(index % STATES, size - 1); // выход за границу => возвращаем кратность размера изображения
    }

}
