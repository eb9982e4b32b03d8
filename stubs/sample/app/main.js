// A sample mini app for the start command (README "Start"): its main script, served on 127.0.0.1.
console.log("sample mini app");
