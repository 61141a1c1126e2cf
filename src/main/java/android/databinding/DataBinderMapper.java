/*
 * Maps layout resource ids to their binding classes and turns layout tag strings into those same
 * ids. getLayoutId resolves a tag such as "layout/login_prompt_0" to a layout id, and
 * getDataBinder switches on such an id to call the matching binding class's static bind with the
 * view and binding component. Both methods cover the same eleven layouts. Anything unrecognised
 * yields 0 from getLayoutId or null from getDataBinder, so callers must check for those values.
 */
package android.databinding;

import android.view.View;

class DataBinderMapper {
  final static int TARGET_MIN_SDK = 23;

  public DataBinderMapper() {
  }

  /**
   * Dispatches on the layout id alone: each case passes the view and component to that layout's
   * binding class, e.g. the id for attendee_chip_layout goes to AttendeeChipLayoutBinding.bind. An
   * id outside the listed layouts, including the 0 that getLayoutId returns for an unknown tag,
   * falls through to null.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    switch (layoutId) {
        case com.pelnenix.bearing.R.layout.appointment_detail_row_attendees:
          return com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.attendee_chip_layout:
          return com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.attendee_picker_layout:
          return com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.attendees_list_item:
          return com.pelnenix.bearing.databinding.AttendeesListItemBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.dialog_edit_custom_schedule_event:
          return com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.invitations_list_item:
          return com.pelnenix.bearing.databinding.InvitationsListItemBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.list_item_my_contact_pending_contact:
          return com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.login_prompt:
          return com.pelnenix.bearing.databinding.LoginPromptBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.social_post_activity:
          return com.pelnenix.bearing.databinding.SocialPostActivityBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.social_post_photo_fragment:
          return com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding.bind(view, bindingComponent);
        case com.pelnenix.bearing.R.layout.view_appointment_detail_main_section:
          return com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding.bind(view, bindingComponent);
    }
    // Null tells the caller that this mapper has no binding for the given layout id.
    return null;
  }

  /**
   * Returns null for every input, whatever views or layout id are passed.
   */
  ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    return null;
  }

  int getLayoutId(String tag) {
    // Returns 0 before the switch because a switch on a null String throws NullPointerException.
    if (tag == null) {
      return 0;
    }
    // String cases compare with equals, so the tag must match exactly, including the "layout/"
    // prefix and the "_0" suffix: "layout/login_prompt_0" gives R.layout.login_prompt, while
    // "login_prompt" gives 0.
    switch(tag) {
      case "layout/login_prompt_0":
        return com.pelnenix.bearing.R.layout.login_prompt;
      case "layout/attendee_chip_layout_0":
        return com.pelnenix.bearing.R.layout.attendee_chip_layout;
      case "layout/attendees_list_item_0":
        return com.pelnenix.bearing.R.layout.attendees_list_item;
      case "layout/list_item_my_contact_pending_contact_0":
        return com.pelnenix.bearing.R.layout.list_item_my_contact_pending_contact;
      case "layout/appointment_detail_row_attendees_0":
        return com.pelnenix.bearing.R.layout.appointment_detail_row_attendees;
      case "layout/attendee_picker_layout_0":
        return com.pelnenix.bearing.R.layout.attendee_picker_layout;
      case "layout/social_post_photo_fragment_0":
        return com.pelnenix.bearing.R.layout.social_post_photo_fragment;
      case "layout/view_appointment_detail_main_section_0":
        return com.pelnenix.bearing.R.layout.view_appointment_detail_main_section;
      case "layout/social_post_activity_0":
        return com.pelnenix.bearing.R.layout.social_post_activity;
      case "layout/dialog_edit_custom_schedule_event_0":
        return com.pelnenix.bearing.R.layout.dialog_edit_custom_schedule_event;
      case "layout/invitations_list_item_0":
        return com.pelnenix.bearing.R.layout.invitations_list_item;
    }
    // 0 marks an unknown tag and matches no case in getDataBinder.
    return 0;
  }
}
