package unnamed

import android.content.Intent
import android.content.IntentSender
import android.media.MediaDescription
import android.net.Uri
import android.os.BadParcelableException
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat

import androidx.versionedparcelable.ParcelImpl

/**
 * The casts below are unchecked. Each branch's object must match the array type that newArray
 * gives for the same type.
 */
@Suppress("UNCHECKED_CAST")
class ParcelCreator(private val type: Int) : Parcelable.Creator<Any?> {
    override fun createFromParcel(parcel: Parcel): Any? {
        // type picks the class to build. Each branch must read fields in exactly the order its
        // class writes them, or every later read is shifted.
        return when (type) {
            // From MediaItem Parcelable
            0 -> {
                MediaBrowserCompat.MediaItem(parcel)
            }
            // From MediaDescriptionCompat Parcelable
            1 -> {
                // The framework MediaDescription is read first and then copied field by field into
                // the compat form.
                val temp = MediaDescription.CREATOR.createFromParcel(parcel)
                temp?.let {
                    val mId = DescriptionExtractor.mediaId(it)
                    val mTitle = DescriptionExtractor.title(it)
                    val mSubtitle = DescriptionExtractor.subtitle(it)
                    val mDescription = DescriptionExtractor.description(it)
                    val mIcon = DescriptionExtractor.icon(it)
                    val mIconUri = DescriptionExtractor.iconUri(it)
                    var mExtras = DescriptionExtractor.extras(it)

                    if (mExtras != null) {
                        // A class loader is set before the bundle is touched. Reading isEmpty
                        // forces unparcelling, so a bad Parcelable shows up here and the extras
                        // are dropped.
                        BundleUtils.ensureClassLoader(mExtras)
                        try {
                            mExtras.isEmpty
                        } catch (e: BadParcelableException) {
                            mExtras = null
                        }
                    }
                    // The media URI travels inside the extras under this key.
                    val mediaUri: Uri? = mExtras?.getParcelable("android.support.v4.media.description.MEDIA_URI")

                    if (mediaUri != null) {
                        val extras = mExtras!!
                        // If only the URI key and the null flag are present, the extras held
                        // nothing else, so they are restored to null.
                        if (
                            extras.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG") &&
                            extras.size() == 2
                        ) {
                            mExtras = null
                        } else {
                            // Otherwise the two helper keys are stripped, so callers see only
                            // their own extras.
                            extras.remove("android.support.v4.media.description.MEDIA_URI")
                            extras.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG")
                        }
                    }

                    // The description's own URI is used when the extras carried none.
                    val finalUri = mediaUri ?: MediaUriFallback.resolve(it)
                    MediaDescriptionCompat(mId, mTitle, mSubtitle, mDescription, mIcon, mIconUri, mExtras, finalUri).apply { j = it }
                }
            }
            // From MediaMetadataCompat Parcelable
            2 -> {
                MediaMetadataCompat(parcel)
            }
            // From RatingCompat Parcelable
            3 -> {
                // The rating style int comes before the float value.
                val rating = parcel.readInt()
                val floatValue = parcel.readFloat()
                RatingCompat(rating, floatValue)
            }
            // From ResultCallback Parcelable
            4 -> {
                ResultCallback(parcel)
            }
            // From ActivityResult Parcelable
            5 -> {
                ActivityResult(parcel)
            }
            // From IntentSenderRequest Parcelable
            6 -> {
                // The sender must be present; a null sender throws. The Intent may be null.
                val intentSender = parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!
                val intentParcel = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
                // The two flag ints are read in the same order they are passed to the constructor.
                val flagsZero = parcel.readInt()
                val flagsMask = parcel.readInt()
                IntentSenderRequest(intentSender, intentParcel, flagsZero, flagsMask)
            }
            7 -> {
                ParcelValue().apply { value = parcel.readInt() }
            }
            8 -> {
                // The constructor consumes its part of the parcel first. The flag byte follows it,
                // and any nonzero byte means true.
                ParcelFlag(parcel).apply { flag = parcel.readByte().toInt() != 0 }
            }
            9 -> {
                ParcelTag(parcel).apply { tag = parcel.readInt() }
            }
            10 -> {
                ParcelRange().apply {
                    start = parcel.readInt()
                    end = parcel.readInt()
                    // Only 1 means enabled; any other int reads as false.
                    enabled = parcel.readInt() == 1
                }
            }
            11 -> {
                ParcelSelection().apply {
                    start = parcel.readInt()
                    end = parcel.readInt()
                    enabled = (parcel.readInt() == 1)
                    val valueLength = parcel.readInt()
                    // A length of zero or less leaves values null. readIntArray reads its own
                    // length prefix and throws if that differs from valueLength.
                    if (valueLength > 0) {
                        values = IntArray(valueLength)
                        parcel.readIntArray(values!!)
                    }
                }
            }
            12 -> {
                ParcelCollection().apply {
                    start = parcel.readInt()
                    end = parcel.readInt()
                    count = parcel.readInt()
                    // With count 0 or less, ids stays null and no array is read. The same holds
                    // for extraCount below.
                    if (count > 0) {
                        ids = IntArray(count).apply { parcel.readIntArray(this) }
                    }
                    extraCount = parcel.readInt()
                    if (extraCount > 0) {
                        extras = IntArray(extraCount).apply { parcel.readIntArray(this) }
                    }
                    visible = parcel.readInt() == 1
                    enabled = parcel.readInt() == 1
                    selected = parcel.readInt() == 1
                    // ParcelSelection's class loader is used so the list items can be unparcelled.
                    items = parcel.readArrayList(ParcelSelection::class.java.classLoader) as ArrayList<ParcelSelection>?
                }
            }
            13 -> {
                ParcelItem(parcel)
            }
            // Default, fallback type
            else -> ParcelImpl(parcel)
        }
    }

    /**
     * Each array has the element class that matches its branch. The cast to Array<Any?> is
     * unchecked, so storing another type throws ArrayStoreException.
     */
    override fun newArray(size: Int): Array<Any?> {
        return when (type) {
            0 -> arrayOfNulls<MediaBrowserCompat.MediaItem>(size)
            1 -> arrayOfNulls<MediaDescriptionCompat>(size)
            2 -> arrayOfNulls<MediaMetadataCompat>(size)
            3 -> arrayOfNulls<RatingCompat>(size)
            4 -> arrayOfNulls<ResultCallback>(size)
            5 -> arrayOfNulls<ActivityResult>(size)
            6 -> arrayOfNulls<IntentSenderRequest>(size)
            7 -> arrayOfNulls<ParcelValue>(size)
            8 -> arrayOfNulls<ParcelFlag>(size)
            9 -> arrayOfNulls<ParcelTag>(size)
            10 -> arrayOfNulls<ParcelRange>(size)
            11 -> arrayOfNulls<ParcelSelection>(size)
            12 -> arrayOfNulls<ParcelCollection>(size)
            13 -> arrayOfNulls<ParcelItem>(size)
            else -> arrayOfNulls<ParcelImpl>(size)
        } as Array<Any?>
    }
}
