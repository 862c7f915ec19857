// Giao diện đóng gói: báo khởi động tốt qua cầu nối, nhận push đang chờ và thông báo vừa cập nhật.
var mh = window.MHAndroid;
function mhOnPush() {
  var p = mh ? mh.pendingPush() : "";
  if (p) document.getElementById("status").textContent = "Push: " + p;
}
function mhMediaDone(url) { console.log("media ready " + url); }
function mhOpenInput(sel) { var el = document.querySelector(sel); if (el) el.click(); }
if (mh) {
  mh.bootOk();
  var u = mh.justUpdated();
  document.getElementById("status").textContent = u ? "Giao diện vừa cập nhật: " + u : "Sẵn sàng";
  mhOnPush();
}
