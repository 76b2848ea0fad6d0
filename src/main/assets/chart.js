/* Shared by the chart pages: number format, a list of labelled bars, and the income table. */
function fmt(n) { return (Math.round(n * 100) / 100).toFixed(2); }
/** Draws each item as its label over a bar as wide as its share of the largest value. */
function draw(items) {
  var max = 0, i, html = "";
  for (i = 0; i < items.length; i++) { if (items[i].value > max) { max = items[i].value; } }
  for (i = 0; i < items.length; i++) {
    var w = max > 0 ? Math.round(items[i].value * 100 / max) : 0;
    html += '<div class="row">' + items[i].label + '<div class="bar" style="width:' + w + '%;background:' + items[i].color + '"></div></div>';
  }
  document.getElementById("rows").innerHTML = html;
}
/** The income page's table: one row a day or month, with fare, a bar and km, read from the page's bridge. */
function incomeTable(count) {
  // getIs3D also hides the loading wheel of the page that shows this chart.
  Android.getIs3D();
  document.getElementById("title").textContent = Android.getTitle();
  var items = [], max = 0, i;
  for (i = 0; i < count; i++) {
    var label = Android.getStringDate(i);
    if (label == null || label === "") { break; }
    var fare = Android.getNumFare(i), km = Android.getNumKM(i);
    items.push({ label: label, fare: fare, km: km });
    if (fare > max) { max = fare; }
  }
  var html = "<tr><th>" + Android.getString0() + "</th><th>" + Android.getString1() + "</th><th></th><th>" + Android.getString2() + "</th></tr>";
  for (i = 0; i < items.length; i++) {
    var w = max > 0 ? Math.round(items[i].fare * 100 / max) : 0;
    html += "<tr><td>" + items[i].label + "</td><td>" + fmt(items[i].fare) + "</td><td style=\"width:50%\"><div class=\"bar\" style=\"width:" + w + "%\"></div></td><td>" + fmt(items[i].km) + "</td></tr>";
  }
  document.getElementById("rows").innerHTML = html;
}
