/*
 * Loads the signed-in user's personal details and shipping address into an edit form and saves the
 * edited values back through the user API. onAttach reads the stored user, whose id every request
 * uses. onCreateView builds the sorted country spinner and then starts the load, whose success
 * fills the fields and selects the saved country. The update button first patches the email if it
 * changed, then sends the personal info, and on success closes the screen. One progress modal
 * spans each chain: it is shown at the start, and a failure at any step or the final success hides
 * it.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.LanravoError;

public class ProfileInfoFragment extends BaseHomeFragment {
  private LanravoUserPreferences prefs;
  private UserApi userApi;
  private User user;
  private EditText firstName;
  private EditText lastName;
  private EditText email;
  private EditText phone;
  private EditText street;
  private EditText unitNumber;
  private EditText city;
  private EditText state;
  private EditText postalCode;
  private Spinner country;
  private ArrayAdapter<Country> adapter;
  private UserPersonalInfo userPersonalInfo;
  private List<Country> countryList;
  private Country selCountry;
  /**
   * The window's soft input mode before the first onStart changed it; onDestroy puts it back.
   */
  private Integer previousSoftInputMode;

  @Override
  public void onStart() {
    super.onStart();

    // onStart runs on every return to the foreground, so this check keeps the mode saved the first
    // time rather than the resize mode set below.
    if (previousSoftInputMode == null) {
      previousSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
    }
    // Resize mode shrinks the window when the keyboard opens, so the lower address fields can
    // still be brought into view.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Stays null if onStart never ran, and then the window is left as it is.
    if (previousSoftInputMode != null) {
      getActivity().getWindow().setSoftInputMode(previousSoftInputMode);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    prefs   = LanravoUserPreferences.instance(activity);
    userApi = ApiClient.getInstance(activity).user();
    // Read once per attach; its id and email serve the load, the comparison on update and both
    // save requests.
    user    = prefs.getUser();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    super.onCreateView(inflater, container, savedState);

    View result = inflater.inflate(R.layout.fragment_profile_info, container, false);

    firstName  = byId(result, R.id.first);
    lastName   = byId(result, R.id.last);
    email      = byId(result, R.id.email);
    phone      = byId(result, R.id.phone);
    street     = byId(result, R.id.street);
    unitNumber = byId(result, R.id.apt);
    city       = byId(result, R.id.city);
    state      = byId(result, R.id.state);
    postalCode = byId(result, R.id.post);
    country    = byId(result, R.id.country);

    // The listener is attached before the adapter, so it already handles the selection the spinner
    // reports once the adapter is set.
    country.setOnItemSelectedListener(countrySelectedListener);

    countryList = getAllCountries();
    // The US always sorts first, the rest alphabetically by display name
    Collections.sort(countryList, new Comparator<Country>()
    {
      @Override
      public int compare(Country lhs, Country rhs)
      {
        // Display names come from the default locale and compareTo is case-sensitive, so "Canada"
        // vs "France" gives a negative value and Canada comes first.
        return lhs.isTop() ? -1 : rhs.isTop() ? 1 : lhs.getLocale().getDisplayCountry().compareTo(rhs.getLocale().getDisplayCountry());
      }
    });
    // The adapter is built after the sort, so spinner positions equal countryList indexes, which
    // the selection listener relies on.
    setSpinnerAdapter();

    byIdWithClick(result, R.id.update_personal_info, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Until the info has loaded (or after it failed to) there is nothing to update.
        if (userPersonalInfo == null) {
          return;
        }
        showProgressModal();

        // A player with no email yet has an empty field, which counts as unchanged
        if (!email.getText().toString().equals(user.getEmail() == null ? "" : user.getEmail()))
          updateEmail();
        else
          updatePersonalInfo();
      }
    });

    // The fields stay empty and userPersonalInfo stays null until this request succeeds.
    loadPersonalInformation();

    return result;
  }

  private void loadPersonalInformation() {
    showProgressModal();

    userApi.getUserPersonalInfo(user.getId(), new LanravoCallback<UserPersonalInfo>(getActivity()) {
      @Override
      public void success(UserPersonalInfo userPersonalInfo) {
        ProfileInfoFragment.this.userPersonalInfo = userPersonalInfo;

        firstName.setText(ProfileInfoFragment.this.userPersonalInfo.getFirstName());
        lastName.setText(ProfileInfoFragment.this.userPersonalInfo.getLastName());
        // The email shown comes from the stored user, not from the personal info response, because
        // it is saved through a separate call.
        email.setText(user.getEmail());
        phone.setText(userPersonalInfo.getPhoneNumber());
        street.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getAddressLineOne());
        unitNumber.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getAddressLineTwo());
        city.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getCity());
        state.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getState());
        postalCode.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getZip());

        // Runs after the fields are filled; selecting the country then sets the postal code
        // visibility and the state hint for it.
        setSelectedCountry();
        hideProgressModal();
      }

      @Override
      public void failure(LanravoError error) {
        // Only the modal is hidden here; userPersonalInfo stays null, so the update button keeps
        // doing nothing.
        hideProgressModal();
      }
    });
  }

  @Override
  public String getTitle() {
    return getString(R.string.skz_update_profile);
  }

  private void updateEmail() {
    UserApi.UserPatch userPatch = new UserApi.UserPatch();
    // Only the email is set on the patch, so the request changes that field alone.
    userPatch.email = email.getText().toString();

    userApi.updateUser(user.getId(), userPatch, getUpdateEmailCallback());
  }

  private Callback<User> getUpdateEmailCallback() {
    return new LanravoCallback<User>(getActivity()) {
      @Override
      public void success(User user) {
        // Preferences get the user the server returned; the personal info save then continues the
        // chain, leaving the modal up.
        prefs.updateUser(user);

        updatePersonalInfo();
      }

      @Override
      public void failure(LanravoError error) {
        // Ends the chain: the personal info is not sent when the email change fails.
        hideProgressModal();
      }
    };
  }

  private void updatePersonalInfo() {
    // Edits the loaded object in place, so fields the form doesn't show keep the values the server
    // sent.
    userPersonalInfo.setFirstName(firstName.getText().toString());
    userPersonalInfo.setLastName(lastName.getText().toString());
    userPersonalInfo.setPhoneNumber(phone.getText().toString());
    UserPersonalInfo.Address shippingAddress = userPersonalInfo.getShippingAddress();
    shippingAddress.setAddressLineOne(street.getText().toString());
    shippingAddress.setAddressLineTwo(unitNumber.getText().toString());
    shippingAddress.setCity(city.getText().toString());
    shippingAddress.setState(state.getText().toString());
    // The postal code is read even when its field is hidden for a non-US country, so whatever text
    // it holds is sent.
    shippingAddress.setZip(postalCode.getText().toString());
    // Stored as the two-letter ISO code from the locale, the same form setSelectedCountry matches
    // on.
    shippingAddress.setCountry(((Country) country.getSelectedItem()).getLocale().getCountry());
    userPersonalInfo.setShippingAddress(shippingAddress);
    userApi.updateUserPersonalInfo(user.getId(), userPersonalInfo, getUpdateUserPersonalInfoCallback());
  }

  private Callback<UserPersonalInfo> getUpdateUserPersonalInfoCallback() {
    // Taken when the callback is built, before the request goes out, and used for both the dialog
    // and the back-stack pop.
    final FragmentManager manager = getFragmentManager();
    return new LanravoCallback<UserPersonalInfo>(getActivity()) {
      @Override
      public void success(UserPersonalInfo userPersonalInfo) {
        hideProgressModal();

        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_update_successful, false, true, false);
        dialog.show(manager);
        // Pops this screen off the back stack right after the success dialog is shown.
        manager.popBackStack();
      }

      @Override
      public void failure(LanravoError error) {
        hideProgressModal();
      }
    };
  }

  private void setSpinnerAdapter() {
    // ArrayAdapter labels each item with Country.toString, the localized country name.
    adapter = new ArrayAdapter<Country>(getActivity(), R.layout.ticket_subject_spinner_item, countryList);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.country.setAdapter(adapter);
  }

  private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener()
  {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      selCountry = countryList.get(position);

      // The ISO code is compared with a string resource; on a match the postal code shows with the
      // state hint, and every other country hides it and asks for a province.
      if (selCountry.getLocale().getCountry().equals(getResources().getString(R.string.skz_personal_info_address_country_list_usa_item))) {
        postalCode.setVisibility(View.VISIBLE);
        state.setHint(R.string.skz_withdrawal_state_hint);
      } else {
        postalCode.setVisibility(View.GONE);
        state.setHint(R.string.skz_personal_info_address_province_hint);
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      // The first entry is the US after the sort, because Locale.getISOCountries includes "US".
      selCountry = countryList.get(0);
    }
  };

  private void setSelectedCountry() {
    for (Country countryItem: countryList) {
      // A null or unmatched saved country leaves the spinner at position 0, the US; the match is
      // case-sensitive.
      if (userPersonalInfo.getShippingAddress().getCountry() != null && countryItem.getLocale().getCountry().equals(userPersonalInfo.getShippingAddress().getCountry())) {
        // getPosition finds the very object taken from countryList, so the position matches the
        // list index.
        country.setSelection(adapter.getPosition(countryItem));
        break;
      }
    }
  }

  private List<Country> getAllCountries()
  {
    List<Country> countries = new ArrayList<Country>();

    String[] isoCountryCodes = Locale.getISOCountries();
    for (String countryCode : isoCountryCodes) {
      // A locale with an empty language and only a country, so getDisplayCountry yields just the
      // country name.
      Locale locale = new Locale("",countryCode);
      countries.add(new Country(locale));
    }

    return countries;
  }

  class Country
  {
    Locale locale;

    public boolean isTop()
    {
      // Compared without case against the US country code; only that entry is true, which the sort
      // relies on.
      return getLocale().getCountry().equalsIgnoreCase(Locale.US.getCountry());
    }

    public Country(Locale locale)
    {
      this.locale = locale;
    }

    public Locale getLocale()
    {
      return locale;
    }

    public void setLocale(Locale locale)
    {
      this.locale = locale;
    }

    @Override public String toString()
    {
      return locale.getDisplayCountry();
    }
  }
}
