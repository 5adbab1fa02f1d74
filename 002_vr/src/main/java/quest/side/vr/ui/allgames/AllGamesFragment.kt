/*
 * Shows a searchable, filterable list of apps loaded from a remote API, with the filter panel
 * living in the host activity's layout rather than in this fragment's own view. onCreateView ties
 * the adapter to the view model's app list, finds the activity's filter views, wires their
 * switches to the sortOption, licenseOption, platformOption and Categories fields, and runs a
 * first search(null). search turns those fields, IsCustomHomes and the typed text into a query
 * URL, sends it through the Volley queue, parses the JSON array into App objects and hands them to
 * the view model, whose observer submits them to the adapter. The apply and reset buttons depend
 * on searchView, which is assigned only in onCreateOptionsMenu.
 */
package quest.side.vr.ui.allgames

import android.app.SearchManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.NetworkImageView
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

import quest.side.vr.Config
import quest.side.vr.Debounce
import quest.side.vr.MainActivity
import quest.side.vr.R
import quest.side.vr.TelemetryService
import quest.side.vr.adb.ADB
import quest.side.vr.databinding.FragmentAllGamesBinding
import quest.side.vr.databinding.ItemAllGamesBinding
import quest.side.vr.models.App

class AllGamesFragment : Fragment() {
    private var binding: FragmentAllGamesBinding? = null
    private var searchView: SearchView? = null
    private lateinit var queryTextListener: SearchView.OnQueryTextListener
    /**
     * Created by whichever of the adapter's init or onCreateView runs first; search uses it with
     * !!, so one of them must have run. It is stopped in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null

    /**
     * Shared by every instance of the fragment. IsCustomHomes is recomputed from the action bar
     * title in each onCreateView; ShowOfferToOpen is written on each item click.
     */
    companion object {
        var IsCustomHomes = false;
        var ShowOfferToOpen = false;
    }

    /**
     * Filter state read by search; the defaults (TOP, ALL, ALL, no categories) are what reset
     * restores.
     */
    var sortOption = SortOption.TOP
    var licenseOption = License.ALL
    var platformOption = Platform.ALL
    /**
     * Category tags switched on in the filter panel. The switch listeners never add "all" and
     * never add a tag twice.
     */
    var Categories: MutableList<String> = ArrayList()
    var filterContainer: RelativeLayout? = null
    var applyFilters: Button? = null
    var resetFilters: Button? = null
    var categoryContainerSwitches: LinearLayout? = null
    var categoryContainerContainerSwitches: LinearLayout? = null
    var platformsContainer: LinearLayout? = null
    var licenseContainer: LinearLayout? = null
    /**
     * Stays null until the categories have been fetched once; once set, SetupCategorySwitch will
     * not build the switches again.
     */
    private var categorySwitches: Array<Switch>? = null
    /**
     * Runs on the main thread so the category switches can be added to views directly. It is
     * cancelled in onDestroy.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    var viewModel: AllGamesViewModel? = null
    /**
     * Maps a switch id to its Switch so a whole radio-style group can be unchecked at once. Each
     * entry is stored the first time that id is set up.
     */
    private val radioSwitches = mutableMapOf<Int, Switch>()
    /**
     * Null until onCreateOptionsMenu runs; the wifi observer ignores updates until then.
     */
    private var optionsMenu: Menu? = null

    private inner class AllGamesAdapter : ListAdapter<App, AllGamesViewHolder>(DiffCallback()) {
        /**
         * Runs before the mImageLoader initializer below, because Kotlin runs initializers in
         * declaration order, so the loader always receives a non-null queue.
         */
        init {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(context)
            }
        }

        private val mImageLoader: ImageLoader = ImageLoader(
            mRequestQueue,
            object : ImageLoader.ImageCache {
                // LruCache counts entries here, so at most 20 bitmaps are held per adapter.
                private val cache = LruCache<String, Bitmap>(20)
                override fun getBitmap(url: String): Bitmap? {
                    return cache[url]
                }

                override fun putBitmap(url: String, bitmap: Bitmap) {
                    cache.put(url, bitmap)
                }
            })

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllGamesViewHolder {
            val binding = ItemAllGamesBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return AllGamesViewHolder(binding)
        }

        override fun onBindViewHolder(holder: AllGamesViewHolder, position: Int) {
            val dataModel = getItem(position)
            holder.textView.text = dataModel.name
            // Placeholder shown until the image at dataModel.image has loaded.
            holder.imageView.setDefaultImageResId(R.drawable.avatar_11)
            holder.imageView.setImageUrl(
                dataModel.image,
                mImageLoader
            )
            holder.itemView.setOnClickListener {
                // True only when the screen is in custom-homes mode and the app has multiple URLs.
                // The host is then asked to run the JavaScript route for the app's id.
                ShowOfferToOpen = IsCustomHomes && dataModel.is_multi_url
                val mainActivity = activity as MainActivity
                mainActivity.evaluateJs(mainActivity.getJsForAppRoute("${dataModel.appId}"))
            }
            // Hovering scales the card up by 10% and leaving restores it. Returning false leaves
            // the event unconsumed, so other handlers still receive it.
            holder.card.setOnGenericMotionListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_HOVER_ENTER -> {
                        view.scaleX = 1.1f
                        view.scaleY = 1.1f
                    }
                    MotionEvent.ACTION_HOVER_EXIT -> {
                        view.scaleX = 1.0f
                        view.scaleY = 1.0f
                    }
                }
                false
            }
        }

    }

    /**
     * Caches the name text, the network image and the card container from one item binding.
     */
    private class AllGamesViewHolder(binding: ItemAllGamesBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val imageView: NetworkImageView = binding.imageViewItemTransform
        val textView: TextView = binding.textViewItemTransform
        val card: LinearLayout = binding.appCard
    }

    private class DiffCallback : DiffUtil.ItemCallback<App>() {
        override fun areItemsTheSame(oldItem: App, newItem: App): Boolean {
            return oldItem.appId == newItem.appId
        }

        override fun areContentsTheSame(oldItem: App, newItem: App): Boolean {
            // Contents are compared by appId alone, so an item whose id is unchanged is treated as
            // unchanged and is not rebound.
            return oldItem.appId == newItem.appId
        }
    }

    /**
     * Unchecking fires each switch's listener with isChecked false, and those listeners act only
     * on true, so sortOption is left alone.
     */
    fun resetSortSwitches() {
        radioSwitches[R.id.sortTop]?.isChecked = false
        radioSwitches[R.id.sortHot]?.isChecked = false
        radioSwitches[R.id.sortNew]?.isChecked = false
        radioSwitches[R.id.sortRecently]?.isChecked = false
        radioSwitches[R.id.sortDownloads]?.isChecked = false
    }

    fun resetPlatformSwitches() {
        radioSwitches[R.id.platformAll]?.isChecked = false
        radioSwitches[R.id.platformNative]?.isChecked = false
        radioSwitches[R.id.platformWebXR]?.isChecked = false
    }

    fun resetLicenseSwitches() {
        radioSwitches[R.id.licenseAll]?.isChecked = false
        radioSwitches[R.id.licenseFree]?.isChecked = false
        radioSwitches[R.id.licensePaid]?.isChecked = false
    }

    /**
     * Wires one sort switch in the activity's view tree. Turning a switch on clears its whole
     * group, records its option, then checks it again, because the reset also unchecked it. For
     * example, turning on sortHot while sortTop is on leaves only sortHot checked and sortOption
     * set to HOT. Turning a switch off by hand changes no option.
     */
    private fun SetupRadioSwitches(switchId: Int, opt: SortOption) {
        val s = requireActivity().findViewById<Switch>(switchId)
        if(radioSwitches[switchId] == null){
            radioSwitches[switchId] = s
        }
        s.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
            if (isChecked){
                resetSortSwitches()
                sortOption = opt
                compoundButton?.isChecked = true
            }
        }
    }

    /**
     * Same radio behaviour as the sort overload, applied to the license group and licenseOption.
     */
    private fun SetupRadioSwitches(switchId: Int, opt: License) {
        val s = requireActivity().findViewById<Switch>(switchId)
        if(radioSwitches[switchId] == null){
            radioSwitches[switchId] = s
        }
        s.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
            if (isChecked){
                resetLicenseSwitches()
                licenseOption = opt
                compoundButton?.isChecked = true
            }
        }
    }

    /**
     * Same radio behaviour as the sort overload, applied to the platform group and platformOption.
     */
    private fun SetupRadioSwitches(switchId: Int, opt: Platform) {
        val s = requireActivity().findViewById<Switch>(switchId)
        if(radioSwitches[switchId] == null){
            radioSwitches[switchId] = s
        }
        s.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
            if (isChecked){
                resetPlatformSwitches()
                platformOption = opt
                compoundButton?.isChecked = true
            }
        }
    }

    /**
     * Builds one Switch per category from Config.apiv2 and adds it to the container. It does
     * nothing when the context or container is null, when the API returns null, or when the
     * switches already exist. Checking "puzzle" and then "action" makes Categories [puzzle,
     * action], which search joins into "puzzle,action".
     */
    private suspend fun SetupCategorySwitch(context: Context?, containerSwitches: LinearLayout?) {
        if (context == null || containerSwitches == null) return
        val categories = Config.apiv2?.GetAppCategories()
        if (categories != null && categorySwitches == null) {
            categorySwitches =
                categories.mapNotNull { v ->
                    val category = v.tag
                    // The "applab" category is dropped from the list unless the device
                    // manufacturer is Oculus.
                    if (category == "applab" && Build.MANUFACTURER != "Oculus") return@mapNotNull null
                    val s = Switch(context)
                    s.text = v.display_name
                    s.setTextColor(Color.WHITE)
                    s.setPaddingRelative(5, 0, 5, 0)
                    s.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
                        if (!Categories.contains(category) && isChecked && category != "all") {
                            Categories.add(category)
                        } else if (!isChecked && Categories.contains(category)) {
                            Categories.remove(category)
                        }
                    }
                    containerSwitches.addView(s)
                    s
                }.toTypedArray()
        }
    }

    /**
     * Shows the loading indicator, builds the query from the current filter state and sends it.
     * The response replaces the list through the view model.
     */
    fun search(search: String?) {
        binding?.loading?.visibility = View.VISIBLE
        binding?.notFound?.visibility = View.GONE
        val url = Config.apiRoot
        var categories: String? = null;
        var categorystr: String? = null;
        // The custom-homes category applies only when nothing is selected; any selected category
        // replaces it below.
        if (IsCustomHomes && Categories.size == 0) {
            categorystr = "&app_categories=customhome";
        }
        if (Categories.size > 0) {
            categories = TextUtils.join(",", Categories);
            categorystr = null;
        }
        var sortOn: String? = null;
        var descending: String? = null;
        // NEW and RECENTLY_UPDATED sort newest first with descending=true; the other options send
        // no descending parameter.
        when (sortOption) {
            SortOption.TOP -> {
                sortOn = "hot_sort_rating,downloads";
            }
            SortOption.HOT -> {
                sortOn = "hot_sort_rating";
            }
            SortOption.NEW -> {
                sortOn = "created";
                descending = "true";
            }
            SortOption.RECENTLY_UPDATED -> {
                sortOn = "updated";
                descending = "true";
            }
            SortOption.DOWNLOADS -> {
                sortOn = "downloads";
            }
        }
        var license: String? = null;
        // License.ALL sends no license parameter, so no license filter is applied.
        when (licenseOption) {
            License.FREE -> {
                license = "FREE,OPENSOURCE,DEMO,PRERELEASE";
            }
            License.PAID -> {
                license = "PAID,PAIDPRERELEASE";
            }
            License.ALL -> {}
        }
        var platform: String = "";
        // ALL and NATIVE both filter by the device's own platform, chosen from its manufacturer.
        // An unlisted manufacturer gets no platform filter. WEBXR asks for WebXR apps on any
        // device.
        if (platformOption == Platform.ALL || platformOption == Platform.NATIVE) {
            when (Build.MANUFACTURER) {
                "Oculus" -> {
                    platform = "&supports_quest=true";
                }
                "Pico" -> {
                    platform = "&supports_pico=true";
                }
                "Magic Leap" -> {
                    platform = "&supports_magic_leap=true";
                }
            }
        } else if (platformOption == Platform.WEBXR) {
            platform = "&is_webxr=true";
        }
        // Example: HOT sort, PAID license, an Oculus device and the text "beat saber" give apiRoot
        // +
        // "/v2/apps?limit=200&sortOn=hot_sort_rating&license=PAID,PAIDPRERELEASE&supports_quest=true&search=beat+saber".
        // A null search omits the parameter.
        val searchUrl = url + "/v2/apps?limit=200" + (if (categories != null) "&app_categories=" + categories else (categorystr
            ?: "")) + (if (sortOn == null) "" else "&sortOn=" + sortOn) + (if (descending == null) "" else "&descending=" + descending) + (if (license == null) "" else "&license=" + license) + platform + (if (search == null) "" else "&search=" + URLEncoder.encode(
            search
        ))
        Log.d("SEARCH-URL", searchUrl)
        val request = StringRequest(Request.Method.GET,
            searchUrl,
            Response.Listener { response ->
                binding?.loading?.visibility = View.GONE
                try {
                    val jsonArray = JSONArray(response)
                    val results: MutableList<App> = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val app = App()
                        val dataObject = jsonArray.getJSONObject(i)
                        // Each image URL gets "?size=1024" appended.
                        app.image = dataObject.getString("image_url") + "?size=1024"
                        app.appId = dataObject.getInt("apps_id")
                        app.name = dataObject.getString("name")
                        app.is_multi_url = dataObject.getBoolean("is_multi_url")
                        // The flag is true when oculus_url is present and not JSON null.
                        app.is_oculus_store = !dataObject.isNull("oculus_url")
                        results.add(app)
                    }
                    // The list goes to the view model, whose getApps LiveData is observed in
                    // onCreateView and submitted to the adapter.
                    viewModel!!.setApps(results)
                    if (jsonArray.length() == 0) {
                        binding?.notFound?.visibility = View.VISIBLE
                    } else {
                        binding?.notFound?.visibility = View.GONE
                    }
                } catch (e: JSONException) {
                    // On malformed JSON the stack trace is printed; the loading indicator is
                    // already hidden, and the list and not-found message are left as they were.
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                binding?.loading?.visibility = View.GONE
                // The toast is shown only while the fragment still has a context.
                context?.let { Toast.makeText(it, "Something went wrong, please try again later.", Toast.LENGTH_LONG).show() }
            })
        mRequestQueue!!.add(request)
    }

    /**
     * The order here matters. The view model and request queue must exist before search(null) at
     * the end, and IsCustomHomes must be set before the telemetry event and the panel visibility
     * that depend on it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true);
        viewModel =
            ViewModelProvider(this).get(AllGamesViewModel::class.java)
        binding = FragmentAllGamesBinding.inflate(inflater, container, false)
        val root = binding!!.root
        val recyclerView = binding!!.recyclerviewTransform

        val adapter = AllGamesAdapter()
        recyclerView.adapter = adapter

        viewModel!!.getApps().observe(viewLifecycleOwner, adapter::submitList)
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context)
        }

        // Any action bar title containing "Custom" switches the screen into custom-homes mode.
        // This needs an action bar to be present.
        IsCustomHomes =
            (requireActivity() as AppCompatActivity).supportActionBar!!.title.toString()
                .contains("Custom");

        TelemetryService.telemetry(
            if (IsCustomHomes) {
                "open-custom-homes"
            } else {
                "open-games"
            }
        )

        categoryContainerSwitches = getActivity()
            ?.findViewById(R.id.categoryContainerSwitches)
        categoryContainerContainerSwitches =
            getActivity()?.findViewById(R.id.categoryContainerContainerSwitches)
        platformsContainer =
            getActivity()?.findViewById(R.id.platformsContainer)
        licenseContainer = getActivity()?.findViewById(R.id.licenseContainer)

        // Custom-homes mode hides the category, platform and license sections; the sort switches
        // stay visible.
        if (IsCustomHomes) {
            categoryContainerContainerSwitches?.visibility = View.GONE
            platformsContainer?.visibility = View.GONE
            licenseContainer?.visibility = View.GONE
        } else {
            categoryContainerContainerSwitches?.visibility = View.VISIBLE
            platformsContainer?.visibility = View.VISIBLE
            licenseContainer?.visibility = View.VISIBLE
        }

        filterContainer = getActivity()?.findViewById(R.id.filterContainer)
        applyFilters = getActivity()?.findViewById(R.id.applyFilters)
        // Applying closes the panel, reruns the query with no search text and collapses the search
        // field. It relies on searchView having been set by onCreateOptionsMenu.
        applyFilters?.setOnClickListener {
            filterContainer?.visibility = View.GONE
            search(null);
            if (!searchView!!.isIconified) {
                searchView!!.isIconified = true
            }
        }
        resetFilters = getActivity()?.findViewById(R.id.resetFilters)
        resetFilters?.setOnClickListener {
            // Unchecking fires the category listeners, which remove each tag from Categories.
            categorySwitches?.forEach { it.isChecked = false }

            // Switches act as radio groups: clear each group, then check its default
            resetSortSwitches()
            resetPlatformSwitches()
            resetLicenseSwitches()

            // Checking each default fires its listener, which sets the option back to TOP, ALL or
            // ALL.
            radioSwitches[R.id.sortTop]?.isChecked = true
            radioSwitches[R.id.platformAll]?.isChecked = true
            radioSwitches[R.id.licenseAll]?.isChecked = true

            filterContainer?.visibility = View.GONE
            search(null)
            if (!searchView!!.isIconified) {
                searchView!!.isIconified = true
            }
        }
        // Tapping the panel background closes it without searching; the choices are kept for the
        // next search.
        filterContainer?.setOnClickListener { view -> view?.visibility = View.GONE }

        // The activity is captured now and null-checked inside SetupCategorySwitch, since the
        // coroutine runs later.
        val hostActivity = getActivity()
        coroutineScope.launch {
            SetupCategorySwitch(
                hostActivity,
                categoryContainerSwitches
            )
        }
        SetupRadioSwitches(R.id.sortTop, SortOption.TOP)
        SetupRadioSwitches(R.id.sortHot, SortOption.HOT)
        SetupRadioSwitches(R.id.sortNew, SortOption.NEW)
        SetupRadioSwitches(R.id.sortRecently, SortOption.RECENTLY_UPDATED)
        SetupRadioSwitches(R.id.sortDownloads, SortOption.DOWNLOADS)
        SetupRadioSwitches(R.id.licenseAll, License.ALL)
        SetupRadioSwitches(R.id.licenseFree, License.FREE)
        SetupRadioSwitches(R.id.licensePaid, License.PAID)
        SetupRadioSwitches(R.id.platformAll, Platform.ALL)
        SetupRadioSwitches(R.id.platformNative, Platform.NATIVE)
        SetupRadioSwitches(R.id.platformWebXR, Platform.WEBXR)

        // The first load uses the defaults, or the option values the fields still hold.
        search(null)
        return root
    }

    override fun onDestroyView() {
        // Observers are removed before super while the view, and so viewLifecycleOwner, still
        // exist. The binding is then cleared so late callbacks touch nothing.
        destroyObservers()
        super.onDestroyView()
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops a pending category fetch, and stopping the queue halts
        // outstanding requests.
        coroutineScope.cancel()
        mRequestQueue?.stop()
        // The switches sit in the activity's filter section, which outlives this screen.
        categorySwitches?.forEach { categoryContainerSwitches?.removeView(it) }
    }

    override fun onPause() {
        // Paired with onResume, so the wifi observer is attached only while the screen is in the
        // foreground.
        super.onPause()
        destroyObservers()
    }

    override fun onResume() {
        super.onResume()
        setupObservers()
    }

    // Observers on the shared ADB wifi state are removed manually in onPause and onDestroyView
    private fun setupObservers() {
        // The observer is used only on Oculus devices. When wifi ADB is on, the menu item shows
        // the wifi icon and the current address; otherwise it shows the slashed icon and
        // "Disconnected".
        if (Build.MANUFACTURER != "Oculus") return
        ADB.getInstance().watchEnableWifi().observe(viewLifecycleOwner) { wifiState ->
            if (optionsMenu == null) return@observe
            val item = optionsMenu!!.findItem(R.id.action_wifi)
            if (wifiState == true) {
                item.setIcon(R.drawable.wifi)
                item.title = "Wifi ADB: " + ADB.getInstance().getWifiADBAddress()
            } else {
                item.setIcon(R.drawable.wifi_slash)
                item.title = "Wifi ADB: Disconnected"
            }
        }
    }

    private fun destroyObservers() {
        if (Build.MANUFACTURER != "Oculus") return
        try {
            // viewLifecycleOwner throws when there is no view, so removal is skipped in that case.
            if (view == null) {
                return
            }
            ADB.getInstance().watchEnableWifi().removeObservers(viewLifecycleOwner)
        } catch (e: Error) {
            Log.e("AllGamesFragment", "Error destroying observers", e)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Stored first so the wifi observer set up below can update the menu item.
        optionsMenu = menu
        inflater.inflate(R.menu.search, menu)
        val debounce = Debounce()

        // The downloads item and its counter view are published through Config for use outside
        // this fragment.
        Config.transfers_menu_main = menu.findItem(R.id.action_downloads)
        val actionView = Config.transfers_menu_main?.actionView
        Config.transfer_number_main = actionView?.findViewById(R.id.transfers_number_main)

        // On Oculus the wifi item is kept and its status is calculated; on other devices the item
        // is hidden.
        if (Build.MANUFACTURER == "Oculus") {
            setupObservers()
            ADB.getInstance().calculateWifiStatus(requireContext())
        } else {
            optionsMenu!!.findItem(R.id.action_wifi).isVisible = false
        }


        val searchItem = menu.findItem(R.id.action_search)
        val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (searchItem != null) {
            searchView = searchItem.actionView as SearchView
        }
        if (searchView != null) {
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
            //replace the default search icon
            val id = resources.getIdentifier("android:id/search_button", null, null)
            val searchButton = searchView!!.findViewById<ImageView>(id)
            searchButton.setImageResource(R.drawable.search_48px)

            queryTextListener = object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    Log.i("onQueryTextChange", newText)
                    // Each text change is passed to Debounce, which is given a search for the new
                    // text. Submitting only logs, so results come from text changes alone.
                    debounce.it({
                        search(newText)
                    })
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.i("onQueryTextSubmit", query)
                    return true
                }
            }
            searchView!!.setOnQueryTextListener(queryTextListener)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val mainActivity = (activity as MainActivity?)
        when (item.itemId) {
            // Returning false lets the default handling expand the search action view.
            R.id.action_search -> return false
            R.id.action_us -> {
                mainActivity!!.OpenUS()
                return true
            }
            R.id.action_wifi -> {
                getContext()?.let { ADB.getInstance().handleADBWifi(it) }
                return true
            }
            R.id.action_filters -> {
                TelemetryService.telemetry("open-filters")
                // Shows the activity's filter panel; the apply, reset or background-tap handlers
                // hide it again.
                filterContainer!!.visibility = View.VISIBLE
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
