/*
 * Connects RegistrationActivity's annotated view fields to the inflated layout. bind looks up each
 * view by resource id from the given source and casts it into the matching field. unbind then sets
 * the same nine fields back to null, so the activity stops holding those views.
 */
package com.normetia.speakfree.registration;

import android.view.View;

import butterknife.ButterKnife;

import com.normetia.speakfree.R;

public class RegistrationActivity$$ViewBinder<T extends RegistrationActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a layout missing any of these ids fails here with the quoted
   * field description instead of leaving a null field. castView converts the found View to the
   * field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.regNameET, "field 'regNameET'");
    target.regNameET = finder.castView(view, R.id.regNameET, "field 'regNameET'");
    view = finder.findRequiredView(source, R.id.loginET, "field 'loginET'");
    target.loginET = finder.castView(view, R.id.loginET, "field 'loginET'");
    view = finder.findRequiredView(source, R.id.ageET, "field 'ageET'");
    target.ageET = finder.castView(view, R.id.ageET, "field 'ageET'");
    view = finder.findRequiredView(source, R.id.maleRB, "field 'maleRB'");
    target.maleRB = finder.castView(view, R.id.maleRB, "field 'maleRB'");
    view = finder.findRequiredView(source, R.id.femaleRB, "field 'femaleRB'");
    target.femaleRB = finder.castView(view, R.id.femaleRB, "field 'femaleRB'");
    view = finder.findRequiredView(source, R.id.districtTV, "field 'districtTV'");
    target.districtTV = finder.castView(view, R.id.districtTV, "field 'districtTV'");
    view = finder.findRequiredView(source, R.id.agreeCB, "field 'agreeCB'");
    target.agreeCB = finder.castView(view, R.id.agreeCB, "field 'agreeCB'");
    view = finder.findRequiredView(source, R.id.next_btn, "field 'nextBtn'");
    target.nextBtn = finder.castView(view, R.id.next_btn, "field 'nextBtn'");
    view = finder.findRequiredView(source, R.id.radioBtnLL, "field 'radioBtnLL'");
    target.radioBtnLL = finder.castView(view, R.id.radioBtnLL, "field 'radioBtnLL'");
  }

  /**
   * Clears exactly the fields that bind assigned, so adding a bound field means updating both
   * methods.
   */
  @Override public void unbind(T target) {
    target.regNameET = null;
    target.loginET = null;
    target.ageET = null;
    target.maleRB = null;
    target.femaleRB = null;
    target.districtTV = null;
    target.agreeCB = null;
    target.nextBtn = null;
    target.radioBtnLL = null;
  }
}
