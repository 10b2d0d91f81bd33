package app.account;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mit2.mit2canalp.MainActivity;
import mit2.mit2canalp.R;
import app.model.Order;
import app.dao.RenewalDao;

/**
 * Line chart of the discount totals from renewals returned by listByEncours(TRUE), one point per
 * calendar month.
 */
public class SubscriptionChartFragment extends Fragment
{
  public LineChart chart;
  public ViewGroup container;

  public Float totalJan, totalFeb, totalMar, totalApr, totalMay, totalJun, totalJul, totalAug, totalSep,
                totalOct, totalNov, totalDec;

  public SubscriptionChartFragment() { }

  /**
   * Sets D, then runs the same setup as E().
   */
  @Override
  public final void C()
  {
    D = true;
    E();
  }

  /**
   * Marks the renewal entry in the navigation menu and wires the button that opens the renewal
   * list. Views are looked up in the stored container, not in the inflated view.
   */
  @Override
  public final void E()
  {
    D = true;
    ((MainActivity)h()).navigationView.getMenu().findItem(R.id.nav_list_reabonnement).setChecked(true);
    ((Button)container.findViewById(R.id.btn_list_reabo)).setOnClickListener(new android.view.View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The button replaces whatever is in fragment_container with a new RenewalListFragment.
        RenewalListFragment fragment = new RenewalListFragment();
        FragmentManager fragmentTransaction = n();
        BackStackRecord fragmentTransactionbegin = new BackStackRecord(fragmentTransaction);
        fragmentTransactionbegin.d(R.id.fragment_container, fragment, null);
        fragmentTransactionbegin.f();
      }
    });
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Kept so that E() can find the list button later.
    this.container = container;

    List<Order> renewals = new ArrayList<>();
    RenewalDao renewalDao = new RenewalDao(k());
    renewalDao.open();
    renewals.addAll(renewalDao.listByEncours(Boolean.TRUE));
    renewalDao.close();

    // Totals are reset on every view creation so that recreating the view does not add the same
    // orders twice.
    totalJan = 0f; totalFeb = 0f; totalMar = 0f; totalApr = 0f; totalMay = 0f; totalJun = 0f; totalJul = 0f; totalAug = 0f; totalSep = 0f;
    totalOct = 0f; totalNov = 0f; totalDec = 0f;
    for (Order r: renewals)
    {
      // "MM" always yields two digits, so each month matches exactly one case. For example, a
      // March delivery gives "03" and goes to totalMar.
      SimpleDateFormat sdf = new SimpleDateFormat("MM");
      String currentDateandTime = sdf.format(r.deliveryDate);

      // Only the month is used. Orders from the same month of different years are summed into one
      // point.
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
    final List<j1.a_2> yVals = new ArrayList<>();

    // The x index 0..11 must follow the same order as the month labels in xVals below.
    yVals.add(new j1.a_2(0, totalJan));
    yVals.add(new j1.a_2(1, totalFeb));
    yVals.add(new j1.a_2(2, totalMar));
    yVals.add(new j1.a_2(3, totalApr));
    yVals.add(new j1.a_2(4, totalMay));
    yVals.add(new j1.a_2(5, totalJun));
    yVals.add(new j1.a_2(6, totalJul));
    yVals.add(new j1.a_2(7, totalAug));
    yVals.add(new j1.a_2(8, totalSep));
    yVals.add(new j1.a_2(9, totalOct));
    yVals.add(new j1.a_2(10, totalNov));
    yVals.add(new j1.a_2(11, totalDec));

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

    j1.i_2 set1;
    set1 = new j1.i_2(r(R.string.app_mois), yVals);
    // the data set takes its colors as a list of boxed values
    ArrayList<Integer> colors = new ArrayList<>();
    for (int color : q1.a_2.a)
      colors.add(Integer.valueOf(color));
    set1.a = colors;
    set1.A = true;

    List<j1.i_2> dataSets = new ArrayList<>();
    dataSets.add(set1);
    j1.LineData data = new j1.LineData(dataSets);

    View globalView = inflater.inflate(R.layout.analyse_reabonnements_fragment, container, false);

    chart = (LineChart) globalView.findViewById(R.id.linechart);
    p.e xaxisFormatter = new p.e(xVals);
    chart.getXAxis().f = xaxisFormatter;
    chart.getXAxis().F = 2;
    chart.getXAxis().n = 12;
    chart.getXAxis().q = true;
    chart.getXAxis().z = true;
    chart.getXAxis().A = 11;
    // C is derived from A and B. It is computed again once B is set, so the final value is 11 - 0
    // = 11.
    chart.getXAxis().C = Math.abs(chart.getXAxis().A - chart.getXAxis().B);
    chart.getXAxis().y = true;
    chart.getXAxis().B = 0;
    chart.getXAxis().C = Math.abs(chart.getXAxis().A - chart.getXAxis().B);
    chart.getXAxis().E = -30.f;
    chart.getXAxis().o = 1;
    chart.getXAxis().p = true;
    chart.getXAxis().p = true;
    chart.getAxisRight().a = false;
    chart.setData(data);
    // animate both axes over 3 seconds
    TimeInterpolator interpolator = g1.b_2.a;
    // Both animators share the interpolator and duration and advance together. Only animatorY gets
    // the update listener.
    ObjectAnimator animatorX = ObjectAnimator.ofFloat(chart.t, "phaseX", new float[]{0.0F, 1.0F});
    animatorX.setInterpolator(interpolator);
    long duration = 3000;
    animatorX.setDuration(duration);
    ObjectAnimator animatorY = ObjectAnimator.ofFloat(chart.t, "phaseY", new float[]{0.0F, 1.0F});
    animatorY.setInterpolator(interpolator);
    animatorY.setDuration(duration);
    animatorY.addUpdateListener(chart.t.a);
    animatorX.start();
    animatorY.start();
    i1.Description description = new i1.Description();
    description.f = r(R.string.app_mes_reabo_mois);
    chart.setDescription(description);
    chart.setDragEnabled(true);
    chart.setScaleEnabled(true);

    return globalView;
  }
}
