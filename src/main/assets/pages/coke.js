/* Shared by the Coke pages: short names for the bridge objects the container registers
   (window['coke.context'] etc.), and the container's lifecycle hooks. */
var coke = {
    context: window['coke.context'],
    data: window['coke.data_and_network'],
    ui: window['coke.ui_container']
};
function onContainerStart(tag) {}
function onContainerRestart(tag) {}
function onContainerResume(tag) {}
function onContainerPause(tag) {}
function onContainerStop(tag) {}
function show(id, text) { document.getElementById(id).innerText = text; }
