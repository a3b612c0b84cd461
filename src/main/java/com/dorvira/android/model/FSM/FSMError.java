/*
 * Marker: FSM treats a state implementing this as its error state.
 */
package com.dorvira.android.model.FSM;

public interface FSMError
  {
  }
