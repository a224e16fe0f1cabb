// Stands in for the view properties that Kotlin Android Extensions (kotlinx.android.synthetic), a
// Gradle-only compiler plugin that Kotlin 2 no longer has, generated from the layout
// wt_insight_view_alert_details. Not that plugin: each property looks its view up by id.
package kotlinx.android.synthetic.main.wt_insight_view_alert_details.view

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.belronor.wtinsight.R

val View.closeButtonContainer: View get() = findViewById(R.id.closeButtonContainer)
val View.detailsScrollView: ScrollView get() = findViewById(R.id.detailsScrollView)
val View.topScrollShadow: View get() = findViewById(R.id.topScrollShadow)
val View.bottomScrollShadow: View get() = findViewById(R.id.bottomScrollShadow)
val View.alertBarList: ViewGroup get() = findViewById(R.id.alertBarList)
val View.alertDetailsText: TextView get() = findViewById(R.id.alertDetailsText)
val View.closeButton: View get() = findViewById(R.id.closeButton)
