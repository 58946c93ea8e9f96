// Recurrence rules the page writes on reminders: "daily", "weekly", "monthly", "yearly", or
// FREQ=...;INTERVAL=n.
window.__teldelorRecurrence = ["daily", "weekly", "monthly", "yearly"];
