/*
 * Base drawable that chooses among its children by view state, with one state set per child kept
 * in a StateListState. extractStateSet turns XML attributes into a signed state array, addStateSet
 * stores that array at the child's index, and indexOfStateSet finds the first child whose set
 * matches a given state. Subclasses decide in onStateChange what to show, and mutate copies the
 * shared states only once.
 */
package widget.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

abstract class StateListDrawable extends DrawableContainer {
  private StateListState stateListState;
  private boolean mutated;

  /**
   * With a null state, stateListState stays unset until setConstantState is called with a
   * StateListState.
   */
  StateListDrawable(final StateListState constantState) {
    if (constantState != null) {
      setConstantState(constantState);
    }
  }

  @Override
  public void applyTheme(final Resources.Theme t) {
    super.applyTheme(t);
    // Re-evaluates the current state right after the theme is applied, so the shown child reflects
    // themed values.
    onStateChange(getState());
  }

  @Override
  void setConstantState(final DrawableContainerState state) {
    super.setConstantState(state);
    // Only a StateListState is kept here; other container states reach the superclass alone.
    if (state instanceof StateListState) {
      stateListState = (StateListState) state;
    }
  }

  /**
   * Extracts a set of state values from an {@link AttributeSet}.
   *
   * @param attrs the attribute set from which state set attributes should be extracted
   * @return an array of state set values
   */
  int[] extractStateSet(final AttributeSet attrs) {
    int j = 0;
    final int count = attrs.getAttributeCount();
    int[] states = new int[count];
    for (int i = 0; i < count; i++) {
      final int attrResId = attrs.getAttributeNameResource(i);
      if (attrResId != 0
        && attrResId != android.R.attr.id
        && attrResId != android.R.attr.drawable) {
        // Attributes other than id and drawable become signed entries. For example,
        // state_pressed="true" and state_enabled="false" give [pressed, -enabled], and
        // trimStateSet cuts the array to those j=2 entries.
        states[j++] = attrs.getAttributeBooleanValue(i, false) ? attrResId : -attrResId;
      }
    }
    states = StateSet.trimStateSet(states, j);
   return states;
  }

  @Override
  public Drawable mutate() {
    // The mutated flag makes this run only once, and the states are copied only when the
    // superclass returns this same drawable.
    if (!mutated && super.mutate() == this) {
      stateListState.mutateStates();
      mutated = true;
    }

    return this;
  }

  @Override
  protected abstract boolean onStateChange(int[] stateSet);

  abstract static class StateListState extends DrawableContainer.DrawableContainerState {
    int[][] stateSets;

    StateListState(final StateListState orig, final StateListDrawable owner, final Resources res) {
      super(orig, owner, res);

      if (orig != null) {
        // Shares the original's array itself rather than a copy; mutateStates is where a subclass
        // can separate them.
        stateSets = orig.stateSets;
      } else {
        stateSets = new int[getCapacity()][];
      }
    }

    int indexOfStateSet(final int[] stateSet) {
      final int[][] stateSets = this.stateSets;
      final int N = getChildCount();
      // Children are scanned in insertion order and the first match wins, so an empty set, which
      // matches any state, shadows every later child.
      for (int i = 0; i < N; i++) {
        if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
          return i;
        }
      }

      return -1;
    }

    @Override
    public void setCapacity(final int size, final int capacity) {
      super.setCapacity(size, capacity);

      final int[][] nsets = new int[capacity][];
      // The first size entries are copied into an array of the new capacity, so stateSets stays as
      // long as the capacity passed.
      System.arraycopy(stateSets, 0, nsets, 0, size);
      stateSets = nsets;
    }

    int addStateSet(final int[] stateSet, final Drawable drawable) {
      final int pos = addChild(drawable);
      // The state set is stored at the index addChild returns, keeping stateSets[i] paired with
      // child i.
      stateSets[pos] = stateSet;

      return pos;
    }

    @Override
    abstract void mutateStates();
  }
}
