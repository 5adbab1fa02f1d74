/*
 * Wraps an inflated filter_section layout, exposing its apply and reset buttons, the license,
 * platform and sort switches, and their container layouts as typed fields. inflate builds the tree
 * and delegates to bind, which fills eighteen public fields: the root itself plus seventeen
 * children found by id in a fixed order. If any lookup fails, construction stops and a
 * NullPointerException names that id. The binding only holds references and adds no listeners or
 * links between switches, so any grouping among them lives in callers.
 */
package quest.side.vr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import quest.side.vr.R;

public final class FilterSectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button applyFilters;

  /**
   * Distinct from categoryContainerSwitches: each is looked up under its own id, and both must
   * exist.
   */
  @NonNull
  public final LinearLayout categoryContainerContainerSwitches;

  @NonNull
  public final LinearLayout categoryContainerSwitches;

  /**
   * The root view itself, the same object getRoot returns.
   */
  @NonNull
  public final RelativeLayout filterContainer;

  /**
   * The license switches, like the platform and sort groups below, are separate views, and nothing
   * here makes one exclusive of another.
   */
  @NonNull
  public final Switch licenseAll;

  @NonNull
  public final LinearLayout licenseContainer;

  @NonNull
  public final Switch licenseFree;

  @NonNull
  public final Switch licensePaid;

  @NonNull
  public final Switch platformAll;

  @NonNull
  public final Switch platformNative;

  @NonNull
  public final Switch platformWebXR;

  @NonNull
  public final LinearLayout platformsContainer;

  @NonNull
  public final Button resetFilters;

  @NonNull
  public final Switch sortDownloads;

  @NonNull
  public final Switch sortHot;

  @NonNull
  public final Switch sortNew;

  @NonNull
  public final Switch sortRecently;

  @NonNull
  public final Switch sortTop;

  /**
   * Argument order must match what the bind call passes; swapping two same-typed params such as
   * two Switches would compile but bind the wrong views.
   */
  private FilterSectionBinding(@NonNull RelativeLayout rootView, @NonNull Button applyFilters,
      @NonNull LinearLayout categoryContainerContainerSwitches,
      @NonNull LinearLayout categoryContainerSwitches,
      @NonNull RelativeLayout filterContainer, @NonNull Switch licenseAll,
      @NonNull LinearLayout licenseContainer, @NonNull Switch licenseFree,
      @NonNull Switch licensePaid, @NonNull Switch platformAll, @NonNull Switch platformNative,
      @NonNull Switch platformWebXR, @NonNull LinearLayout platformsContainer,
      @NonNull Button resetFilters, @NonNull Switch sortDownloads, @NonNull Switch sortHot,
      @NonNull Switch sortNew, @NonNull Switch sortRecently, @NonNull Switch sortTop) {
    this.rootView = rootView;
    this.applyFilters = applyFilters;
    this.categoryContainerContainerSwitches = categoryContainerContainerSwitches;
    this.categoryContainerSwitches = categoryContainerSwitches;
    this.filterContainer = filterContainer;
    this.licenseAll = licenseAll;
    this.licenseContainer = licenseContainer;
    this.licenseFree = licenseFree;
    this.licensePaid = licensePaid;
    this.platformAll = platformAll;
    this.platformNative = platformNative;
    this.platformWebXR = platformWebXR;
    this.platformsContainer = platformsContainer;
    this.resetFilters = resetFilters;
    this.sortDownloads = sortDownloads;
    this.sortHot = sortHot;
    this.sortNew = sortNew;
    this.sortRecently = sortRecently;
    this.sortTop = sortTop;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    // Returns the same RelativeLayout stored as filterContainer.
    return rootView;
  }

  @NonNull
  public static FilterSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilterSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent only supplies layout params. A true flag
    // attaches afterwards and needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.filter_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterSectionBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block with its id set.
    int id;
    missingId: {
      id = R.id.applyFilters;
      // Each lookup searches the root's descendants and returns null when no view has the id. A
      // view of another type under that id would instead fail the assignment with
      // ClassCastException.
      Button applyFilters = ViewBindings.findChildViewById(rootView, id);
      if (applyFilters == null) {
        break missingId;
      }

      id = R.id.categoryContainerContainerSwitches;
      LinearLayout categoryContainerContainerSwitches = ViewBindings.findChildViewById(rootView, id);
      if (categoryContainerContainerSwitches == null) {
        break missingId;
      }

      id = R.id.categoryContainerSwitches;
      LinearLayout categoryContainerSwitches = ViewBindings.findChildViewById(rootView, id);
      if (categoryContainerSwitches == null) {
        break missingId;
      }

      // The root cast sits after three lookups, so a missing applyFilters or category container is
      // reported before a non-RelativeLayout root would throw ClassCastException.
      RelativeLayout filterContainer = (RelativeLayout) rootView;

      id = R.id.licenseAll;
      Switch licenseAll = ViewBindings.findChildViewById(rootView, id);
      if (licenseAll == null) {
        break missingId;
      }

      id = R.id.licenseContainer;
      LinearLayout licenseContainer = ViewBindings.findChildViewById(rootView, id);
      if (licenseContainer == null) {
        break missingId;
      }

      id = R.id.licenseFree;
      Switch licenseFree = ViewBindings.findChildViewById(rootView, id);
      if (licenseFree == null) {
        break missingId;
      }

      id = R.id.licensePaid;
      Switch licensePaid = ViewBindings.findChildViewById(rootView, id);
      if (licensePaid == null) {
        break missingId;
      }

      id = R.id.platformAll;
      Switch platformAll = ViewBindings.findChildViewById(rootView, id);
      if (platformAll == null) {
        break missingId;
      }

      id = R.id.platformNative;
      Switch platformNative = ViewBindings.findChildViewById(rootView, id);
      if (platformNative == null) {
        break missingId;
      }

      id = R.id.platformWebXR;
      Switch platformWebXR = ViewBindings.findChildViewById(rootView, id);
      if (platformWebXR == null) {
        break missingId;
      }

      id = R.id.platformsContainer;
      LinearLayout platformsContainer = ViewBindings.findChildViewById(rootView, id);
      if (platformsContainer == null) {
        break missingId;
      }

      id = R.id.resetFilters;
      Button resetFilters = ViewBindings.findChildViewById(rootView, id);
      if (resetFilters == null) {
        break missingId;
      }

      // Only the first missing switch is reported: if both sortHot and sortTop are absent, the
      // message names sortHot.
      id = R.id.sortDownloads;
      Switch sortDownloads = ViewBindings.findChildViewById(rootView, id);
      if (sortDownloads == null) {
        break missingId;
      }

      id = R.id.sortHot;
      Switch sortHot = ViewBindings.findChildViewById(rootView, id);
      if (sortHot == null) {
        break missingId;
      }

      id = R.id.sortNew;
      Switch sortNew = ViewBindings.findChildViewById(rootView, id);
      if (sortNew == null) {
        break missingId;
      }

      id = R.id.sortRecently;
      Switch sortRecently = ViewBindings.findChildViewById(rootView, id);
      if (sortRecently == null) {
        break missingId;
      }

      id = R.id.sortTop;
      Switch sortTop = ViewBindings.findChildViewById(rootView, id);
      if (sortTop == null) {
        break missingId;
      }

      // Passes rootView cast again beside filterContainer, and both name the same object.
      return new FilterSectionBinding((RelativeLayout) rootView, applyFilters,
          categoryContainerContainerSwitches, categoryContainerSwitches, filterContainer,
          licenseAll, licenseContainer, licenseFree, licensePaid, platformAll, platformNative,
          platformWebXR, platformsContainer, resetFilters, sortDownloads, sortHot, sortNew,
          sortRecently, sortTop);
    }
    // Reached only by a break, so id is the unfound one, e.g. R.id.licenseFree when everything
    // before it resolved. getResourceName gives its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
