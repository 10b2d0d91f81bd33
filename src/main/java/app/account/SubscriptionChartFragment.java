/*
 * Plots, for each calendar month, the sum of the discount field of the orders from
 * RenewalDao.listByEncours(TRUE) as an animated line chart. onCreateView does all the data work:
 * it loads the orders, buckets them into twelve totals by the month of deliveryDate, builds twelve
 * entries and labels, then configures and animates the chart. onResume, also run from onStart,
 * only highlights the matching navigation item and wires the button that replaces this screen with
 * the renewal list.
 */
package app.account;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;
import app.model.Order;
import app.dao.RenewalDao;

public class SubscriptionChartFragment extends BaseFragment
{
  /**
   * Set in onCreateView; the Y animator's listener redraws it.
   */
  public LineChart chart;
  public ViewGroup container;

  /**
   * One running total per month, reset on every onCreateView so a recreated view does not add onto
   * old sums.
   */
  public Float totalJan, totalFeb, totalMar, totalApr, totalMay, totalJun, totalJul, totalAug, totalSep,
                totalOct, totalNov, totalDec;

  public SubscriptionChartFragment() { }

  /**
   * Calls super.onStart(), then runs the same setup as onResume().
   */
  @Override
  public final void onStart()
  {
    super.onStart();
    onResume();
  }

  @Override
  public final void onResume()
  {
    // Marks the renewal list entry as checked in the activity's navigation menu, which requires
    // the host to be MainActivity.
    super.onResume();
    ((MainActivity)h()).navigationView.getMenu().findItem(R.id.nav_list_reabonnement).setChecked(true);
    ((Button)container.findViewById(R.id.btn_list_reabo)).setOnClickListener(new android.view.View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        RenewalListFragment fragment = new RenewalListFragment();
        FragmentManager fragmentTransaction = n();
        FragmentTransaction fragmentTransactionbegin = fragmentTransaction.beginTransaction();
        // Replaces the container's content with a new list fragment, without a tag.
        fragmentTransactionbegin.replace(R.id.fragment_container, fragment, null);
        fragmentTransactionbegin.commit();
      }
    });
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Kept so that onResume() can find the list button later.
    this.container = container;

    // The orders are read again each time the view is created, so new orders appear once the
    // fragment is recreated.
    List<Order> renewals = new ArrayList<>();
    RenewalDao renewalDao = new RenewalDao(k());
    renewalDao.open();
    renewals.addAll(renewalDao.listByEncours(Boolean.TRUE));
    renewalDao.close();

    totalJan = 0f; totalFeb = 0f; totalMar = 0f; totalApr = 0f; totalMay = 0f; totalJun = 0f; totalJul = 0f; totalAug = 0f; totalSep = 0f;
    totalOct = 0f; totalNov = 0f; totalDec = 0f;
    for (Order r: renewals)
    {
      // Only the month is used: an order delivered in March of any year yields "03" and adds its
      // discount to totalMar, so different years share one bucket.
      SimpleDateFormat sdf = new SimpleDateFormat("MM");
      String currentDateandTime = sdf.format(r.deliveryDate);

      switch (currentDateandTime)
      {
        case "01":
          totalJan = totalJan + r.discount;
          break;
        case "02":
          totalFeb = totalFeb + r.discount;
          break;
        case "03":
          totalMar = totalMar + r.discount;
          break;
        case "04":
          totalApr = totalApr + r.discount;
          break;
        case "05":
          totalMay = totalMay + r.discount;
          break;
        case "06":
          totalJun = totalJun + r.discount;
          break;
        case "07":
          totalJul = totalJul + r.discount;
          break;
        case "08":
          totalAug = totalAug + r.discount;
          break;
        case "09":
          totalSep = totalSep + r.discount;
          break;
        case "10":
          totalOct = totalOct + r.discount;
          break;
        case "11":
          totalNov = totalNov + r.discount;
          break;
        case "12":
          totalDec = totalDec + r.discount;
          break;
      }
    }

    List<String> xVals = new ArrayList<>();
    final List<Entry> yVals = new ArrayList<>();

    // The x values 0 to 11 follow the label order below, which IndexAxisValueFormatter maps by
    // index, e.g. x 2 shows the March label.
    yVals.add(new Entry(0, totalJan));
    yVals.add(new Entry(1, totalFeb));
    yVals.add(new Entry(2, totalMar));
    yVals.add(new Entry(3, totalApr));
    yVals.add(new Entry(4, totalMay));
    yVals.add(new Entry(5, totalJun));
    yVals.add(new Entry(6, totalJul));
    yVals.add(new Entry(7, totalAug));
    yVals.add(new Entry(8, totalSep));
    yVals.add(new Entry(9, totalOct));
    yVals.add(new Entry(10, totalNov));
    yVals.add(new Entry(11, totalDec));

    xVals.add(r(R.string.app_jan));
    xVals.add(r(R.string.app_fev));
    xVals.add(r(R.string.app_mar));
    xVals.add(r(R.string.app_avr));
    xVals.add(r(R.string.app_mai));
    xVals.add(r(R.string.app_jui));
    xVals.add(r(R.string.app_jul));
    xVals.add(r(R.string.app_aou));
    xVals.add(r(R.string.app_sep));
    xVals.add(r(R.string.app_oct));
    xVals.add(r(R.string.app_nov));
    xVals.add(r(R.string.app_dec));

    LineDataSet set1;
    set1 = new LineDataSet(yVals, getString(R.string.app_mois));
    // the data set takes its colors as a list of boxed values
    ArrayList<Integer> colors = new ArrayList<>();
    for (int color : ColorTemplate.COLORFUL_COLORS)
      colors.add(Integer.valueOf(color));
    set1.setColors(colors);
    set1.setDrawFilled(true);

    List<ILineDataSet> dataSets = new ArrayList<>();
    dataSets.add(set1);
    LineData data = new LineData(dataSets);

    View globalView = inflater.inflate(R.layout.analyse_reabonnements_fragment, container, false);

    chart = (LineChart) globalView.findViewById(R.id.linechart);
    IndexAxisValueFormatter xaxisFormatter = new IndexAxisValueFormatter(xVals);
    chart.getXAxis().setValueFormatter(xaxisFormatter);
    chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
    // Forcing 12 labels with the axis fixed to 0..11 and granularity 1 puts exactly one label on
    // each month index.
    chart.getXAxis().setLabelCount(12, true);
    chart.getXAxis().setAxisMaximum(11);
    chart.getXAxis().setAxisMinimum(0);
    chart.getXAxis().setLabelRotationAngle(-30.f);
    chart.getXAxis().setGranularity(1);
    chart.getXAxis().setGranularityEnabled(true);
    // Only the left y axis keeps its labels.
    chart.getAxisRight().setEnabled(false);
    chart.setData(data);
    // animate both axes over 3 seconds
    TimeInterpolator interpolator = Easing.Linear;
    // ObjectAnimator drives the chart animator's phaseX and phaseY properties from 0 to 1. Only
    // the Y animator requests redraws, but the two run in step, so each redraw also picks up the
    // current X phase.
    ObjectAnimator animatorX = ObjectAnimator.ofFloat(chart.getAnimator(), "phaseX", new float[]{0.0F, 1.0F});
    animatorX.setInterpolator(interpolator);
    long duration = 3000;
    animatorX.setDuration(duration);
    ObjectAnimator animatorY = ObjectAnimator.ofFloat(chart.getAnimator(), "phaseY", new float[]{0.0F, 1.0F});
    animatorY.setInterpolator(interpolator);
    animatorY.setDuration(duration);
    animatorY.addUpdateListener(animation -> chart.postInvalidate());
    animatorX.start();
    animatorY.start();
    Description description = new Description();
    description.setText(getString(R.string.app_mes_reabo_mois));
    chart.setDescription(description);
    // Dragging and zooming let the user look at single months in detail.
    chart.setDragEnabled(true);
    chart.setScaleEnabled(true);

    return globalView;
  }
}
