import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    public int posX;
    public int posY;
    public int transform;
    public SpriteSet sprite;
    public int sequence;
    public int frame;
    public int timer;
    public int[] boundsBuffer;
    public AnimatedSprite parent;
    /**
     * Bit 0x20 is set on every sprite GameCanvas.createSprite makes (and by the screen 46 effects);
     * nothing in this class reads it.
     */
    public int flags;
    public boolean visible;
    public boolean active;

    public AnimatedSprite() {
    }

    public AnimatedSprite(SpriteSet sprite, int x, int y) {
        this(sprite, x, y, null);
    }

    /**
     * Stores x and y in 8.8 fixed point, so 10 becomes 2560.
     */
    public AnimatedSprite(SpriteSet sprite, int x, int y, AnimatedSprite parent) {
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
                this.sprite.drawFrame(graphics, this.sequence, this.frame, x, y, this.transform, 0, 0);
            } else if (this.sequence >= 0) {
                this.sprite.drawElement(graphics, this.sequence, x, y, this.transform);
            } else if (this.frame >= 0) {
                this.sprite.drawGroup(graphics, this.frame, x, y, this.transform, 0, 0);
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
                this.sprite.computeFrameBounds(this.boundsBuffer, this.sequence, this.frame, this.posX, this.posY, this.transform, 0, 0);
            } else if (this.sequence >= 0) {
                this.sprite.computeElementBounds(this.boundsBuffer, this.sequence, this.posX, this.posY);
            } else if (this.frame >= 0) {
                this.sprite.computeGroupBounds(this.boundsBuffer, this.frame, this.posX, this.posY, this.transform, 0, 0);
            }
        }
        return this.boundsBuffer;
    }

    /**
     * True on the last step of the sequence once its last tick is reached, that is when the next
     * advanceFrame would wrap to step 0; a last step of duration 0 is held, so it counts at once.
     * A looping sprite reports this once per cycle; one that is only advanced while this is false
     * stops on its last step. Without a sheet, or with a negative timer, advanceFrame never moves,
     * so it is finished.
     */
    public final boolean isFinished() {
        if (this.sprite == null || this.timer < 0) {
            return true;
        }
        int duration = this.sprite.getFrameDuration(this.sequence, this.frame);
        return this.frame >= this.sprite.getSequenceLength(this.sequence) - 1
            && (duration == 0 || this.timer >= duration - 1);
    }

    /**
     * Pixel point of the n-th outline-rectangle part of the current step, from the sprite's own
     * position (parents are not added, as in getBounds); null when the step has fewer.
     */
    public final int[] getPosition(int n) {
        return this.sprite.findHitRect(this.sequence, this.frame,
            new int[] {toPixelX(this.posX), toPixelY(this.posY)}, this.transform, n);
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
