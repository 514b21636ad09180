// Login assist: fills the sign-in form found by input type. The app replaces __ARGS__ with
// (user name, password, submit) as JSON-quoted values.
(function (user, password, submit) {
  var pass = document.querySelector('input[type=password]');
  if (!pass) return;
  var scope = pass.form || document;
  var name = scope.querySelector('input[type=email], input[type=text], input:not([type])');
  function set(el, value) {
    el.value = value;
    el.dispatchEvent(new Event('input', { bubbles: true }));
    el.dispatchEvent(new Event('change', { bubbles: true }));
  }
  if (name) set(name, user);
  if (password) set(pass, password);
  if (submit && name && password && pass.form) {
    if (pass.form.requestSubmit) pass.form.requestSubmit(); else pass.form.submit();
  }
})(__ARGS__);
