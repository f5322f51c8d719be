/*
 * Stand-in for appcompat-resources' DrawableContainer, whose members are package-private there: it keeps the
 * constant state and, in it, the children of the container.
 */
package widget.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Keeps the state's child array, which starts at ten slots and grows ten at a time, as in
 * appcompat.
 */
abstract class DrawableContainer extends Drawable {
    private DrawableContainerState containerState;

    void setConstantState(DrawableContainerState state) {
        containerState = state;
    }

    abstract static class DrawableContainerState {
        private Drawable[] drawables;
        private int childCount;

        DrawableContainerState(DrawableContainerState orig, DrawableContainer owner, Resources res) {
            if (orig != null) {
                drawables = orig.drawables.clone();
                childCount = orig.childCount;
            } else {
                drawables = new Drawable[10];
            }
        }

        public final int getCapacity() {
            return drawables.length;
        }

        public final int getChildCount() {
            return childCount;
        }

        public void setCapacity(int size, int capacity) {
            Drawable[] grown = new Drawable[capacity];
            System.arraycopy(drawables, 0, grown, 0, size);
            drawables = grown;
        }

        /**
         * Only stores and counts the drawable; unlike appcompat, it does not mutate it, hide it or
         * make the owner its callback.
         */
        public final int addChild(Drawable drawable) {
            int pos = childCount;
            if (pos >= drawables.length) {
                setCapacity(pos, pos + 10);
            }
            drawables[pos] = drawable;
            childCount++;
            return pos;
        }

        abstract void mutateStates();
    }
}
