/*
 * Describes a Bible navigation target that carries optional reading-plan details, shows it in a
 * BibleFragment and passes those details to the React component as props. The fields are filled
 * from JSON through Gson's @SerializedName keys. The same four strings travel through a Parcel
 * after the base class's data. The fragment is created lazily and cached until resetFragment
 * clears it.
 */
package com.lanmetra.thechurchapp.handlers.bible

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

/**
 * Handler for Bible content domain
 */
class BibleHandler : ReactNativeHandler {

    private var fragment: HandlerFragment? = null
    
    @SerializedName("reading_plan_id")
    @Expose
    private var readingPlanId: String? = null
    
    @SerializedName("reading_plan_url")
    @Expose
    private var readingPlanUrl: String? = null
    
    @SerializedName("reading_plan_start_date")
    @Expose
    private var readingPlanStartDate: String? = null
    
    @SerializedName("reading_plan_title")
    @Expose
    private var readingPlanTitle: String? = null


    constructor()

    init {
        type = HandlerType.Bible
        handlerName = JSON_VALUE
        // Set at construction, so BibleFragment's top bar falls back to TRANSPARENT whenever no
        // custom style overrides it.
        topBarStyle = BarStyle.TRANSPARENT
    }

    override fun getFragment(): HandlerFragment {
        
        // The first call builds a BibleFragment bound to this handler; later calls return that
        // same instance until resetFragment sets it back to null.
        if (fragment == null) {
            fragment = BibleFragment(this)
        }
        
        return fragment!!
    }

    /**
     * Equal only when the base comparison passes, obj is a BibleHandler and both moduleCommand
     * values match; the reading-plan fields are not compared.
     */
    override fun equals(obj: ActionHandler?): Boolean {

        if (!super.equals(obj)) {
            return false
        }

        if (obj !is BibleHandler) {
            return false
        }

        var isEqual = this.moduleCommand == obj.moduleCommand

        if (!isEqual) {

            if (this.moduleCommand == null || !this.moduleCommand!!.equals(obj.moduleCommand)) {

                return false
            }
        }

        return true
    }

    override fun getProps(): Bundle {
        
        // Add any Bible-specific props here
        val props = super.getProps()
        

        // A missing reading-plan value is still put under its key, as null.
        props.putString("readingPlanId", readingPlanId)
        props.putString("readingPlanUrl", readingPlanUrl)
        props.putString("readingPlanStartDate", readingPlanStartDate)
        props.putString("readingPlanTitle", readingPlanTitle)

        return props
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun navigate(context: Context?, failureMessageId: Int, intentFlags: Int) {

        // Fall back to a fixed auth provider when none is set
        if (this.authProviderId == null) {

            // Only reached when authProviderId is null, so an id that is already set is kept.
            this.authProviderId = "YOUR_AUTH_PROVIDER_ID"
        }

        super.navigate(context, failureMessageId, intentFlags)
    }

    override fun resetFragment() {

        fragment = null
    }

    public override fun readFromParcel(parcel: Parcel) {

        // These reads must follow the base fields in exactly the order writeToParcel writes them,
        // or each field receives another's value.
        super.readFromParcel(parcel)

        this.readingPlanId = parcel.readString()
        this.readingPlanUrl = parcel.readString()
        this.readingPlanStartDate = parcel.readString()
        this.readingPlanTitle = parcel.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {

        super.writeToParcel(out, flags)

        out.writeString(this.readingPlanId)
        out.writeString(this.readingPlanUrl)
        out.writeString(this.readingPlanStartDate)
        out.writeString(this.readingPlanTitle)
    }

    companion object {
        /**
         * The JSON format value for Bible content domain
         */
        const val JSON_VALUE = "bible"
    }
}
