import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    public int posX;
    public int posY;
    public int transform;
    public Sprite sprite;
    public int sequence;
    public int frame;
    public int timer;
    public int[] boundsBuffer;
    public AnimatedSprite parent;

    public AnimatedSprite() {
    }

    /**
     * Stores x and y in 8.8 fixed point, so 10 becomes 2560.
     */
    public AnimatedSprite(Sprite sprite, int x, int y, AnimatedSprite parent) {
        this.posX = x << 8;
        this.posY = y << 8;
        this.sprite = sprite;
        this.boundsBuffer = new int[4];
        this.parent = parent;
    }

    /**
     * Advances the animation one tick before drawing, so each call is one frame of time.
     */
    public final void render(Graphics graphics) {
        this.advanceFrame();
        this.draw(graphics);
    }

    /**
     * Resets frame and timer only when the sequence changes, so setting it every tick does not
     * restart the animation.
     */
    public final void setSequence(int sequence) {
        if (sequence != this.sequence) {
            this.sequence = sequence;
            this.frame = 0;
            this.timer = 0;
        }
    }

    /**
     * Adds up every ancestor's position, so posX and posY are offsets from the parent.
     */
    public final void draw(Graphics graphics) {
        if (this.sprite != null) {
            int absX = this.posX;
            int absY = this.posY;
            for (AnimatedSprite p = this.parent; p != null; p = p.parent) {
                absX += p.posX;
                absY += p.posY;
            }
            int x = toPixelX(absX) + 0;
            int y = toPixelY(absY) + 0;
            // A timer of 0 or more plays a sequence. With a negative timer, sequence names a
            // single cell; if that too is negative, frame names a whole frame.
            if (this.timer >= 0) {
                this.sprite.drawPart(graphics, this.sequence, this.frame, x, y, this.transform, 0, 0);
            } else if (this.sequence >= 0) {
                this.sprite.drawCell(graphics, this.sequence, x, y, this.transform);
            } else if (this.frame >= 0) {
                this.sprite.drawFrame(graphics, this.frame, x, y, this.transform, 0, 0);
            }
        }
    }

    /**
     * Moves to the next step once timer reaches the step duration, wrapping to step 0 at the end
     * of the sequence.
     */
    public final void advanceFrame() {
        int duration;
        if (this.sprite != null && this.timer >= 0 && 
            (duration = this.sprite.getFrameDuration(this.sequence, this.frame)) != 0) {
            this.timer++;
            if (duration <= this.timer) {
                this.timer = 0;
                if (++this.frame >= this.sprite.getSequenceLength(this.sequence)) {
                    this.frame = 0;
                }
            }
        }
    }

    /**
     * The box uses the sprite's own 8.8 position only; unlike draw, parents are not added.
     */
    public final int[] getBounds() {
        if (this.boundsBuffer == null) {
            this.boundsBuffer = new int[4];
        }
        if (this.sprite != null) {
            if (this.timer >= 0) {
                this.sprite.computePartBounds(this.boundsBuffer, this.sequence, this.frame, this.posX, this.posY, this.transform, 0, 0);
            } else if (this.sequence >= 0) {
                this.sprite.computeCellBounds(this.boundsBuffer, this.sequence, this.posX, this.posY, this.transform);
            } else if (this.frame >= 0) {
                this.sprite.computeFrameBounds(this.boundsBuffer, this.frame, this.posX, this.posY, this.transform, 0, 0);
            }
        }
        return this.boundsBuffer;
    }

    /**
     * Drops the 8 fraction bits; the arithmetic shift rounds negatives down, so -1 becomes -1, not
     * 0.
     */
    public static final int toPixelX(int value) {
        return value >> 8;
    }

    public static final int toPixelY(int value) {
        return value >> 8;
    }
}
